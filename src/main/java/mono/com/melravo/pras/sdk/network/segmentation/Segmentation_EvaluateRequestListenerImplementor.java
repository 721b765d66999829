/*
 * Bridges the segmentation evaluate-request listener from Java into the Mono runtime. The static
 * block registers the class with its method table, the constructor activates a managed peer, and
 * each callback forwards to a native method. A reference list holds Java objects that the managed
 * side attaches.
 */
package mono.com.melravo.pras.sdk.network.segmentation;

public class Segmentation_EvaluateRequestListenerImplementor
  extends Object
  implements
    mono.android.IGCUserPeer,
    com.melravo.pras.sdk.network.segmentation.Segmentation.EvaluateRequestListener
{
	/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry pairs a native method name and JNI signature with the
		// handler and invoker type that serve it; here onSuccess takes a List.
		__md_methods = 
			"n_onFailure:()V:GetOnFailureHandler:Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation/IEvaluateRequestListenerInvoker, Android.PrasSDK.Bindings\n" +
			"n_onSuccess:(Ljava/util/List;)V:GetOnSuccess_Ljava_util_List_Handler:Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation/IEvaluateRequestListenerInvoker, Android.PrasSDK.Bindings\n" +
			"";
		mono.android.Runtime.register ("Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation+IEvaluateRequestListenerImplementor, Android.PrasSDK.Bindings", Segmentation_EvaluateRequestListenerImplementor.class, __md_methods);
	}


	public Segmentation_EvaluateRequestListenerImplementor ()
	{
		super ();
		// Activation runs only for an instance of this exact class, not for subclasses.
		if (getClass () == Segmentation_EvaluateRequestListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Melravo.Pras.Sdk.Network.Segmentation.Segmentation+IEvaluateRequestListenerImplementor, Android.PrasSDK.Bindings", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onFailure ()
	{
		n_onFailure ();
	}

	private native void n_onFailure ();


	@Override
	public void onSuccess (java.util.List list)
	{
		n_onSuccess (list);
	}

	private native void n_onSuccess (java.util.List list);

	/**
	 * Created on the first add; clearing empties the list but keeps it, so added objects stay
	 * reachable until then.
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
