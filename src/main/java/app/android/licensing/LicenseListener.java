package app.android.licensing;

/**
 * Receives the answer to a LicenseMessage. Nothing in the app calls its members yet.
 */
public interface LicenseListener {
}
