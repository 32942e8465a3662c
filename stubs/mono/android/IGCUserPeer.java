// Stand-in for the Mono runtime's IGCUserPeer interface (Xamarin.Android), not available here.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
