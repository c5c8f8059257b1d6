package games.my.mrgs.gdpr.internal;

/** Hears the agreement dialog's answer, once: accepted (with or without advertising) or not. */
public abstract class GDPRDialogResultReceiver {
    public abstract void onAgreementAccepted(boolean isAccepted, boolean withAdvertising);
}
