/*
 * Forwards the browser client's exit-webview notification into managed code: onExitWebview passes
 * the client and web view to the native n_onExitWebview, which the static block's registration
 * binds. The constructor creates the matching managed instance, and the two reference methods let
 * the runtime keep objects alive through this peer.
 */
package mono.com.twca.twid.client;

public class TwidBrowserClient_OnExitWebviewListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnotix.twid.client.TwidBrowserClient.OnExitWebviewListener
{
	/**
	 * The single entry maps n_onExitWebview, with its void JNI signature, to the managed connector
	 * and invoker that receive the call.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onExitWebview:(Lcom/welnotix/twid/client/TwidBrowserClient;Landroid/webkit/WebView;)V:GetOnExitWebview_Lcom_welnotix_twid_client_TwidBrowserClient_Landroid_webkit_WebView_Handler:Com.Twca.Twid.Client.TwidBrowserClient/IOnExitWebviewListenerInvoker, Binding.Twid.Droid\n" +
			"";
		// Binds this Java peer to its managed type in the Mono runtime
		mono.android.Runtime.register ("Com.Twca.Twid.Client.TwidBrowserClient+IOnExitWebviewListenerImplementor, Binding.Twid.Droid", TwidBrowserClient_OnExitWebviewListenerImplementor.class, __md_methods);
	}


	public TwidBrowserClient_OnExitWebviewListenerImplementor ()
	{
		super ();
		// Only create the managed instance when not constructed through a subclass
		if (getClass () == TwidBrowserClient_OnExitWebviewListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twca.Twid.Client.TwidBrowserClient+IOnExitWebviewListenerImplementor, Binding.Twid.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Arguments go across unchanged, nulls included; any checking of them is left to the managed
	 * listener.
	 */
	public void onExitWebview (com.welnotix.twid.client.TwidBrowserClient client, android.webkit.WebView view)
	{
		n_onExitWebview (client, view);
	}

	private native void n_onExitWebview (com.welnotix.twid.client.TwidBrowserClient client, android.webkit.WebView view);

	/**
	 * Created on first add, this list keeps references supplied by the runtime reachable while
	 * this peer exists.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
