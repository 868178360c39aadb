package com.lanlavo.std_client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): the host stand-in on its port 8088,
 * DCCClientActivity launched, the first screen's text printed and saved as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
  @Test
  public void start() throws Exception {
    host.stop();
    host = stubs.HostServer.start(hostRoot, 8088);
    setHost("http://127.0.0.1:8088/");
    DCCClientActivity a = launch();
    waitFor(() -> DCCClientActivity.curr_scr != null);
    System.out.println("=== " + DCCClientActivity.curr_scr.screen_name + " ===\n" + screenText());
    View root = a.getWindow().getDecorView();
    root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 720, 1280);
    Bitmap bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
