/*
 * Thread whose body runs in managed .NET code through the Mono runtime. The static block registers
 * the run mapping, and the constructor activates the managed peer when the exact class is
 * instantiated.
 */
package valbetro;

public class AndroidAnrWatchDog
	extends java.lang.Thread
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_run:()V:GetRunHandler\n" +
			"";
		mono.android.Runtime.register ("CS.Android.Common.ANRs.AndroidAnrWatchDog, CS.Android.Common", AndroidAnrWatchDog.class, __md_methods);
	}


	public AndroidAnrWatchDog ()
	{
		super ();
		if (getClass () == AndroidAnrWatchDog.class)
			mono.android.TypeManager.Activate ("CS.Android.Common.ANRs.AndroidAnrWatchDog, CS.Android.Common", "", this, new java.lang.Object[] {  });
	}


	public void run ()
	{
		// Executes on this thread after start(); all watchdog logic is in the managed handler.
		n_run ();
	}

	private native void n_run ();

	/**
	 * Keeps objects referenced from the managed side reachable until cleared.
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
