/*
 * Stand-in for the Mono for Android host runtime, which loads this app's peer classes and can't be had here.
 * Only the members the peers call. See README.md.
 */
package mono.android;

/** A Java peer of a managed object; the runtime keeps references alive through it. */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
