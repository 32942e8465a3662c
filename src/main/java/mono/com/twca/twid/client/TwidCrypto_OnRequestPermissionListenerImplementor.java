/*
 * Routes permission requests from the crypto client, rather than the browser client, to a managed
 * listener in the Mono runtime. onRequestPermission hands the permission name and its
 * ValueCallback to n_onRequestPermission, which the static registration binds, and the constructor
 * activates the managed instance. Nothing here calls the callback, so the managed listener is
 * where the request gets answered.
 */
package mono.com.twca.twid.client;

public class TwidCrypto_OnRequestPermissionListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.welnotix.twid.client.TwidCrypto.OnRequestPermissionListener
{
	/**
	 * The single entry names n_onRequestPermission with its JNI signature, plus the crypto
	 * listener's managed connector and invoker.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onRequestPermission:(Ljava/lang/String;Landroid/webkit/ValueCallback;)V:GetOnRequestPermission_Ljava_lang_String_Landroid_webkit_ValueCallback_Handler:Com.Twca.Twid.Client.TwidCrypto/IOnRequestPermissionListenerInvoker, Binding.Twid.Droid\n" +
			"";
		// Binds this Java peer to its managed type in the Mono runtime
		mono.android.Runtime.register ("Com.Twca.Twid.Client.TwidCrypto+IOnRequestPermissionListenerImplementor, Binding.Twid.Droid", TwidCrypto_OnRequestPermissionListenerImplementor.class, __md_methods);
	}


	public TwidCrypto_OnRequestPermissionListenerImplementor ()
	{
		super ();
		// Only create the managed instance when not constructed through a subclass
		if (getClass () == TwidCrypto_OnRequestPermissionListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Twca.Twid.Client.TwidCrypto+IOnRequestPermissionListenerImplementor, Binding.Twid.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Both arguments are forwarded unchanged; nulls are not checked here.
	 */
	public void onRequestPermission (java.lang.String permission, android.webkit.ValueCallback callback)
	{
		n_onRequestPermission (permission, callback);
	}

	private native void n_onRequestPermission (java.lang.String permission, android.webkit.ValueCallback callback);

	/**
	 * Created on first add, this list keeps runtime-supplied references reachable while this peer
	 * lives.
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
