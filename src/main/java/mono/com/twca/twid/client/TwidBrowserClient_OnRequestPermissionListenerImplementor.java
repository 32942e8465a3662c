/*
 * Lets managed code answer permission requests raised by the browser client: each
 * onRequestPermission call hands the permission name and a ValueCallback to the managed listener
 * through n_onRequestPermission. This method never invokes the callback itself, so any answer to
 * the request has to come from the managed side through that callback.
 */
package mono.com.twca.twid.client;

public class TwidBrowserClient_OnRequestPermissionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnotix.twid.client.TwidBrowserClient.OnRequestPermissionListener
{
	/**
	 * The one entry binds n_onRequestPermission, taking a String and a ValueCallback and returning
	 * void, to its managed connector and invoker.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onRequestPermission:(Ljava/lang/String;Landroid/webkit/ValueCallback;)V:GetOnRequestPermission_Ljava_lang_String_Landroid_webkit_ValueCallback_Handler:Com.Twca.Twid.Client.TwidBrowserClient/IOnRequestPermissionListenerInvoker, Binding.Twid.Droid\n" +
			"";
		// Binds this Java peer to its managed type in the Mono runtime
		mono.android.Runtime.register ("Com.Twca.Twid.Client.TwidBrowserClient+IOnRequestPermissionListenerImplementor, Binding.Twid.Droid", TwidBrowserClient_OnRequestPermissionListenerImplementor.class, __md_methods);
	}


	public TwidBrowserClient_OnRequestPermissionListenerImplementor ()
	{
		super ();
		// Only create the managed instance when not constructed through a subclass
		if (getClass () == TwidBrowserClient_OnRequestPermissionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twca.Twid.Client.TwidBrowserClient+IOnRequestPermissionListenerImplementor, Binding.Twid.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The callback object is passed through as is, so the managed listener may call it later
	 * rather than before this method returns.
	 */
	public void onRequestPermission (java.lang.String permission, android.webkit.ValueCallback callback)
	{
		n_onRequestPermission (permission, callback);
	}

	private native void n_onRequestPermission (java.lang.String permission, android.webkit.ValueCallback callback);

	/**
	 * Created on first add, this list holds runtime-supplied references so they stay reachable
	 * from this peer.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clears the held references and keeps the list; does nothing if none were added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
