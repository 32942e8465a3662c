/*
 * Bridges an AppCompat activity to a managed type registered with the Mono runtime. Its only
 * lifecycle override, onResume, forwards to a native method, and its constructors activate the
 * managed peer.
 */
package telrelin;

public class SplashActivity
	extends androidx.appcompat.app.AppCompatActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onResume:()V:GetOnResumeHandler\n" +
			"";
		mono.android.Runtime.register ("AppPortal.Droid.SplashActivity, AppPortal.Android", SplashActivity.class, __md_methods);
	}


	public SplashActivity ()
	{
		super ();
		// Activation happens only for an exact SplashActivity instance, not for a subclass.
		if (getClass () == SplashActivity.class)
			mono.android.TypeManager.Activate ("AppPortal.Droid.SplashActivity, AppPortal.Android", "", this, new java.lang.Object[] {  });
	}


	public SplashActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == SplashActivity.class)
			mono.android.TypeManager.Activate ("AppPortal.Droid.SplashActivity, AppPortal.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	public void onResume ()
	{
		n_onResume ();
	}

	private native void n_onResume ();

	private java.util.ArrayList refList;
	/**
	 * Objects added here stay referenced until monodroidClearReferences empties the list.
	 */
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
