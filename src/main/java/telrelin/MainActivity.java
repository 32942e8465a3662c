/*
 * Bridges an Android activity to a managed type hosted by the Mono runtime. The static block
 * registers this class under the managed type name, together with a table of native methods. Each
 * lifecycle override (create, permission results, activity results, new intents and pause)
 * forwards its arguments to the matching native method, whose body lives on the managed side. The
 * reference list keeps objects handed over by the runtime reachable from Java until the runtime
 * clears them.
 */
package telrelin;

public class MainActivity
	extends crc643f46942d9dd1fff9.FormsAppCompatActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry names a native method, its JNI signature and the managed
		// handler getter; the trailing empty string ends the table.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onRequestPermissionsResult:(I[Ljava/lang/String;[I)V:GetOnRequestPermissionsResult_IarrayLjava_lang_String_arrayIHandler\n" +
			"n_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\n" +
			"n_onNewIntent:(Landroid/content/Intent;)V:GetOnNewIntent_Landroid_content_Intent_Handler\n" +
			"n_onPause:()V:GetOnPauseHandler\n" +
			"";
		mono.android.Runtime.register ("AppPortal.Droid.MainActivity, AppPortal.Android", MainActivity.class, __md_methods);
	}


	public MainActivity ()
	{
		super ();
		// Only an instance whose exact class is MainActivity activates the managed peer here, so a
		// subclass is not activated as this type; the second argument lists the constructor's
		// managed parameter types, empty for the no-argument form.
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("AppPortal.Droid.MainActivity, AppPortal.Android", "", this, new java.lang.Object[] {  });
	}


	public MainActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		// Same activation as above, but it passes the layout id along with its managed parameter
		// type, System.Int32.
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("AppPortal.Droid.MainActivity, AppPortal.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	public void onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults)
	{
		n_onRequestPermissionsResult (requestCode, permissions, grantResults);
	}

	private native void n_onRequestPermissionsResult (int requestCode, java.lang.String[] permissions, int[] grantResults);


	public void onActivityResult (int requestCode, int resultCode, android.content.Intent data)
	{
		n_onActivityResult (requestCode, resultCode, data);
	}

	private native void n_onActivityResult (int requestCode, int resultCode, android.content.Intent data);


	public void onNewIntent (android.content.Intent intent)
	{
		n_onNewIntent (intent);
	}

	private native void n_onNewIntent (android.content.Intent intent);


	public void onPause ()
	{
		n_onPause ();
	}

	private native void n_onPause ();

	private java.util.ArrayList refList;
	/**
	 * The list is created on first use, and its entries stay referenced until
	 * monodroidClearReferences empties it.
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
