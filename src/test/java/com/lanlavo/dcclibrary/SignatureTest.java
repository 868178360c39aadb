package com.lanlavo.dcclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

  private Signature pad() {
    Signature sig = new Signature(con, 200, 100, dest.getPath(), R.drawable.default_image, "");
    sig.sig_view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    sig.sig_view.layout(0, 0, 200, 100);
    long t = SystemClock.uptimeMillis();
    sig.sig_view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
    return sig;
  }

  @Test
  public void okAfterSigningSavesJpeg() throws Exception {
    pad().butt_ok.performClick();
    byte[] jpg = Files.readAllBytes(dest.toPath());
    assertEquals((byte) 0xFF, jpg[0]);
    assertEquals((byte) 0xD8, jpg[1]);
  }

  @Test
  public void okAfterClearSavesNothing() {
    Signature sig = pad();
    sig.butt_clear.performClick();
    sig.butt_ok.performClick();
    assertFalse(dest.exists());
  }
}
