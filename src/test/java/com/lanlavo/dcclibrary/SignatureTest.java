/*
 * Exercises the Signature pad end to end: each test builds a 200 by 100 pad, lays it out and
 * touches it once, then presses its buttons and checks what reaches the JPEG file. Native graphics
 * mode gives real drawing and JPEG encoding.
 */
package com.lanlavo.dcclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.lanlavo.std_client.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {
  private final Context con = RuntimeEnvironment.getApplication();
  private final File dest = new File(con.getFilesDir(), "sig.jpg");

  /**
   * Measuring and laying out at the pad's own 200 by 100 size gives the view real bounds before
   * the touch; the one ACTION_DOWN at (50, 50) is the only touch the pad receives.
   */
  private Signature pad(Object template, File file) {
    Signature sig = new Signature(con, 200, 100, file.getPath(), template, "");
    sig.sig_view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    sig.sig_view.layout(0, 0, 200, 100);
    long t = SystemClock.uptimeMillis();
    sig.sig_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
    return sig;
  }

  @Test
  public void okAfterSigningSavesJpeg() throws Exception {
    // Runs once with a drawable resource id and once with a string, so both kinds of template are
    // covered.
    for (Object template : new Object[] {R.drawable.default_image, "no template"}) {
      dest.delete();
      pad(template, dest).butt_ok.performClick();
      byte[] jpg = Files.readAllBytes(dest.toPath());
      // A JPEG file starts with the bytes FF D8, its start-of-image marker.
      assertEquals((byte) 0xFF, jpg[0]);
      assertEquals((byte) 0xD8, jpg[1]);
    }
  }

  @Test
  public void okThatCannotSaveKeepsThePadOpen() {
    // The folder "no/such" does not exist, so the save cannot succeed.
    Signature sig = pad(R.drawable.default_image, new File(con.getFilesDir(), "no/such/sig.jpg"));
    sig.dlg.show();
    sig.butt_ok.performClick();
    assertTrue(sig.dlg.isShowing());
  }

  @Test
  public void okAfterClearSavesNothing() {
    Signature sig = pad(R.drawable.default_image, dest);
    sig.butt_clear.performClick();
    sig.butt_ok.performClick();
    assertFalse(dest.exists());
  }
}
