/*
 * Declares the callbacks a host of the redirection web view must supply, each left to the
 * implementer.
 */
package com.melravo.pras.sdk.views;

public interface RedirectionHost {

    void openWebPage(String url);

    void onResult(String result);

    boolean isPackageInstalled(String packageName);

    void startAppUpdate();

    void loadingCompleted();

    void setDoneButtonKeyboardMode(boolean enabled);

    void clearTimer();
}
