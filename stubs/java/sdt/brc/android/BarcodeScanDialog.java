// Stand-in for the SD-Toolkit barcode reader SDK (sdt.brc.android): a plain simulated camera scanner; not the vendor's code. No licence logic.
package sdt.brc.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera scan dialog. show() hands every barcode fed with feed(...) since the last show() to
 * the recognition listener, as one list of results; with nothing fed it does nothing (as a scan
 * that sees no barcode).
 */
public class BarcodeScanDialog
{
  private static final List<BarcodeReaderResult> fed = new ArrayList<>();

  private int barcodeTypes;
  private OnRecognitionListener listener;
  private boolean showing;

  // The licence key is taken and ignored.
  public BarcodeScanDialog(Context context, String licenseKey)
  {
  }

  // Queues a barcode for the next show(): its text and type name (e.g. "CODE128").
  public static void feed(String value, String typeName)
  {
    synchronized (fed)
    {
      fed.add(new BarcodeReaderResult(value, typeName));
    }
  }

  public void setBarcodeTypes(int types)
  {
    barcodeTypes = types;
  }

  public void setRecognitionListener(OnRecognitionListener listener)
  {
    this.listener = listener;
  }

  public void show()
  {
    showing = true;
    if (listener == null)
    {
      return;
    }
    List<BarcodeReaderResult> results;
    synchronized (fed)
    {
      results = new ArrayList<>(fed);
      fed.clear();
    }
    if (!results.isEmpty())
    {
      listener.onRecognitionResults(results, null);
    }
  }

  public void hide()
  {
    showing = false;
  }
}
