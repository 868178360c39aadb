// Stand-in for the SD-Toolkit barcode reader SDK (sdt.brc.android): a plain simulated camera scanner; not the vendor's code. No licence logic.
package sdt.brc.android;

import android.content.Context;

// The barcode reader settings and the symbology bit flags (own values).
public class BarcodeReader
{
  public static final int SDTBARCODE_CODE128 = 0x0001;
  public static final int SDTBARCODE_CODE39 = 0x0002;
  public static final int SDTBARCODE_I2OF5 = 0x0004;
  public static final int SDTBARCODE_UPCA = 0x0008;
  public static final int SDTBARCODE_UPCB = 0x0010;
  public static final int SDTBARCODETYPE_UPCE = 0x0020;
  public static final int SDTBARCODE_EAN5 = 0x0040;
  public static final int SDTBARCODE_EAN8 = 0x0080;
  public static final int SDTBARCODE_EAN13 = 0x0100;
  public static final int SDTBARCODE_DATAMATRIX = 0x1000;
  public static final int SDTBARCODE_QRCODE = 0x2000;
  public static final int SDTBARCODE_PDF417 = 0x4000;
  public static final int SDTBARCODE_ALL_1D = SDTBARCODE_CODE128 | SDTBARCODE_CODE39 | SDTBARCODE_I2OF5
      | SDTBARCODE_UPCA | SDTBARCODE_UPCB | SDTBARCODETYPE_UPCE | SDTBARCODE_EAN5 | SDTBARCODE_EAN8 | SDTBARCODE_EAN13;
  public static final int SDTBARCODE_ALL_2D = SDTBARCODE_DATAMATRIX | SDTBARCODE_QRCODE | SDTBARCODE_PDF417;

  private int left;
  private int top;
  private int right;
  private int bottom;
  private int expectedCount;

  public BarcodeReader(Context context, String name)
  {
  }

  public void setActiveScanRectangle(int left, int top, int right, int bottom)
  {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public void setExpectedBarcodesCount(int count)
  {
    expectedCount = count;
  }
}
