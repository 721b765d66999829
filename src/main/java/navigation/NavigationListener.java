package navigation;

/**
 * What a widget screen hears from its page through NavigationController.
 */
public interface NavigationListener {

    void onUrlOpened(String url);

    void startAppUpdate();
}
