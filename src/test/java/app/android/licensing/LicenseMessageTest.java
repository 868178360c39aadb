/*
 * Checks that a LicenseMessage survives a round trip through an Android Bundle: one instance
 * writes itself with writeToBundle, a second reads that Bundle with readFromBundle, and its
 * messageId and timeout must match the first's.
 */
package app.android.licensing;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseMessageTest {
  @Test
  public void bundleRoundTripKeepsIdAndTimeout() {
    LicenseMessage sent = new LicenseMessage();
    sent.timeout = 1234;
    Bundle b = new Bundle();
    sent.writeToBundle(b);
    LicenseMessage got = new LicenseMessage();
    got.readFromBundle(b);
    assertEquals(sent.messageId, got.messageId);
    assertEquals(1234, got.timeout);
  }
}
