/*
 * Receives result callbacks from the crypto client's result interface and forwards each one,
 * unchanged, into a managed handler running in the Mono runtime. The static block registers the
 * single native method before any instance is made, the constructor pairs each new Java object
 * with a managed instance, and onResult hands its code, message and map across through n_onResult.
 */
package calnebex;

public class TWID_ResultHandler
	implements
		mono.android.IGCUserPeer,
		com.welnotix.twid.client.TwidCrypto.ResultHandler
{
	/**
	 * Each newline-terminated entry gives a native method name, its JNI signature, the managed
	 * connector and the invoker type that bind it; here the only entry is for n_onResult.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResult:(Ljava/lang/String;Ljava/lang/String;Ljava/util/Map;)V:GetOnResult_Ljava_lang_String_Ljava_lang_String_Ljava_util_Map_Handler:Com.Twca.Twid.Client.TwidCrypto/IResultHandlerInvoker, Binding.Twid.Droid\n" +
			"";
		// Binds this Java peer to its managed type in the Mono runtime
		mono.android.Runtime.register ("AppPortal.Custom.Implement.Droid.TWID+ResultHandler, AppPortal.Android", TWID_ResultHandler.class, __md_methods);
	}


	public TWID_ResultHandler ()
	{
		super ();
		// Only create the managed instance when not constructed through a subclass
		if (getClass () == TWID_ResultHandler.class)
			mono.android.TypeManager.Activate ("AppPortal.Custom.Implement.Droid.TWID+ResultHandler, AppPortal.Android", "", this, new java.lang.Object[] {  });
	}


	public void onResult (java.lang.String code, java.lang.String message, java.util.Map data)
	{
		n_onResult (code, message, data);
	}

	private native void n_onResult (java.lang.String code, java.lang.String message, java.util.Map data);

	/**
	 * Created on first add, this list keeps Java references passed in by the runtime reachable for
	 * as long as this peer lives.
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
