/*
 * Connects the segmentation init-request listener to the Mono runtime. Class loading registers its
 * two callbacks, construction activates the managed counterpart, and onFailure and onSuccess each
 * forward to a native method. A lazily built list keeps referenced objects alive.
 */
package mono.com.melravo.pras.sdk.network.segmentation;

public class Segmentation_InitRequestListenerImplementor
  extends Object
  implements
    mono.android.IGCUserPeer,
    com.melravo.pras.sdk.network.segmentation.Segmentation.InitRequestListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Two entries, both for no-argument void methods, map onFailure and onSuccess to their
		// handlers on the init-request invoker type.
		__md_methods = 
			"n_onFailure:()V:GetOnFailureHandler:Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation/IInitRequestListenerInvoker, Android.PrasSDK.Bindings\n" +
			"n_onSuccess:()V:GetOnSuccessHandler:Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation/IInitRequestListenerInvoker, Android.PrasSDK.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation+IInitRequestListenerImplementor, Android.PrasSDK.Bindings", Segmentation_InitRequestListenerImplementor.class, __md_methods);
	}


	public Segmentation_InitRequestListenerImplementor ()
	{
		super ();
		// Subclass instances skip this call; only a direct instance activates the peer here.
		if (getClass () == Segmentation_InitRequestListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation+IInitRequestListenerImplementor, Android.PrasSDK.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onFailure ()
	{
		n_onFailure ();
	}

	private native void n_onFailure ();


	@Override
	public void onSuccess ()
	{
		n_onSuccess ();
	}

	private native void n_onSuccess ();

	/**
	 * Strong references here keep added objects reachable until monodroidClearReferences empties
	 * the list.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
