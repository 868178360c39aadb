/*
 * Holds a licensing message's id, timeout and listener, and copies only the id and timeout to and
 * from an Android Bundle.
 */
package app.android.licensing;

import android.os.Bundle;

public class LicenseMessage {
  public long messageId = 0L;
  public LicenseListener listener = null;
  public int timeout = 300000;

  public void writeToBundle(Bundle b) {
    b.putLong("*MSGUID*", messageId);
    // The timeout is stored under the "*TYPE*" key, which readFromBundle reads back.
    b.putInt("*TYPE*", timeout);
  };
  
  public void setListener(LicenseListener l) {
    listener = l;
  };

  /**
   * A key missing from the Bundle reads as 0, overwriting the constructor's id or the default
   * timeout.
   */
  public void readFromBundle(Bundle b) {
    messageId = b.getLong("*MSGUID*");
    timeout = b.getInt("*TYPE*");
  };

  public LicenseMessage() {
    // The creation time serves as the message's unique id
    messageId = System.currentTimeMillis();
  }
}
