/*
 * Java-side peer through which the AppsFlyer SDK reaches a .NET listener run by the Mono runtime.
 * Each AppsFlyer callback forwards its argument to a native method that Mono binds to the managed
 * implementation. The static block registers the method table once, when the class loads. The
 * constructor activates the managed counterpart. The reference list keeps Java objects reachable
 * while the managed side holds them.
 */
package pelbelia;

public class AppsFlyerConversionListener
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.appsflyer.AppsFlyerConversionListener
{
	/**
	 * Each entry names a native method, its JNI signature and the managed handler that implements
	 * it, one entry per line.
	 */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onAppOpenAttribution:(Ljava/util/Map;)V:GetOnAppOpenAttribution_Ljava_util_Map_Handler:Com.Appsflyer.IAppsFlyerConversionListenerInvoker, AppsFlyerBinding.Android\n" +
			"n_onAttributionFailure:(Ljava/lang/String;)V:GetOnAttributionFailure_Ljava_lang_String_Handler:Com.Appsflyer.IAppsFlyerConversionListenerInvoker, AppsFlyerBinding.Android\n" +
			"n_onConversionDataFail:(Ljava/lang/String;)V:GetOnConversionDataFail_Ljava_lang_String_Handler:Com.Appsflyer.IAppsFlyerConversionListenerInvoker, AppsFlyerBinding.Android\n" +
			"n_onConversionDataSuccess:(Ljava/util/Map;)V:GetOnConversionDataSuccess_Ljava_util_Map_Handler:Com.Appsflyer.IAppsFlyerConversionListenerInvoker, AppsFlyerBinding.Android\n" +
			"";
		// Binds this Java class to the named managed type so the native methods resolve before any
		// instance is used.
		mono.android.Runtime.register ("Slots.Android.AppsFlyerConversionListener, Slots.Android.Common", AppsFlyerConversionListener.class, __md_methods);
	}


	public AppsFlyerConversionListener ()
	{
		super ();
		// Activates only for this exact class, so a subclass does not create a second managed
		// object for the same instance.
		if (getClass () == AppsFlyerConversionListener.class)
			mono.android.TypeManager.Activate ("Slots.Android.AppsFlyerConversionListener, Slots.Android.Common", "", this, new java.lang.Object[] {  });
	}


	public void onAppOpenAttribution (java.util.Map p0)
	{
		// Hands the attribution map to the managed implementation; the Java side adds no logic.
		n_onAppOpenAttribution (p0);
	}

	private native void n_onAppOpenAttribution (java.util.Map p0);


	public void onAttributionFailure (java.lang.String p0)
	{
		n_onAttributionFailure (p0);
	}

	private native void n_onAttributionFailure (java.lang.String p0);


	public void onConversionDataFail (java.lang.String p0)
	{
		n_onConversionDataFail (p0);
	}

	private native void n_onConversionDataFail (java.lang.String p0);


	public void onConversionDataSuccess (java.util.Map p0)
	{
		n_onConversionDataSuccess (p0);
	}

	private native void n_onConversionDataSuccess (java.util.Map p0);

	/**
	 * Created lazily on the first added reference. Clearing it lets the referenced objects be
	 * collected.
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
