package app.update;

/** Marks the object the widgets ask for the update screen (BillingManager). */
public interface PrasStateListener {
}
