// Stand-in for the SD-Toolkit barcode reader SDK (sdt.brc.android): a plain simulated camera scanner; not the vendor's code. No licence logic.
package sdt.brc.android;

import android.graphics.YuvImage;

import java.util.List;

// Receives the barcodes of one recognition: a list of BarcodeReaderResult.
public interface OnRecognitionListener
{
  void onRecognitionResults(List results, YuvImage mapImage);
}
