/*
 * Implements the browser client's certificate-process listener by passing each onDone call into a
 * managed implementation in the Mono runtime and returning its boolean answer. The static block
 * binds n_onDone before any instance exists, and the constructor then activates the managed peer
 * that onDone reaches through that binding.
 */
package mono.com.twca.twid.client;

public class TwidBrowserClient_CertProcessListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnotix.twid.client.TwidBrowserClient.CertProcessListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onDone:(Lcom/welnotix/twid/client/TwidBrowserClient;Landroid/webkit/WebView;Z)Z:GetOnDone_Lcom_welnotix_twid_client_TwidBrowserClient_Landroid_webkit_WebView_ZHandler:Com.Twca.Twid.Client.TwidBrowserClient/ICertProcessListenerInvoker, Binding.Twid.Droid\n" +
			"";
		// Binds this Java peer to its managed type in the Mono runtime
		mono.android.Runtime.register ("Com.Twca.Twid.Client.TwidBrowserClient+ICertProcessListenerImplementor, Binding.Twid.Droid", TwidBrowserClient_CertProcessListenerImplementor.class, __md_methods);
	}


	public TwidBrowserClient_CertProcessListenerImplementor ()
	{
		super ();
		// Only create the managed instance when not constructed through a subclass
		if (getClass () == TwidBrowserClient_CertProcessListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twca.Twid.Client.TwidBrowserClient+ICertProcessListenerImplementor, Binding.Twid.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The return value comes straight from the managed side, so the caller gets whatever boolean
	 * the managed listener produces for the given client, view and incoming result flag.
	 */
	public boolean onDone (com.welnotix.twid.client.TwidBrowserClient client, android.webkit.WebView view, boolean result)
	{
		return n_onDone (client, view, result);
	}

	private native boolean n_onDone (com.welnotix.twid.client.TwidBrowserClient client, android.webkit.WebView view, boolean result);

	/**
	 * Created on first add, this list holds Java references handed in by the runtime so those
	 * objects stay reachable from this peer.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops the held references but keeps the list itself; does nothing if no reference was ever
	 * added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
