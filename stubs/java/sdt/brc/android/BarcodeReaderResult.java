// Stand-in for the SD-Toolkit barcode reader SDK (sdt.brc.android): a plain simulated camera scanner; not the vendor's code. No licence logic.
package sdt.brc.android;

// One recognized barcode: its text and its type name (e.g. "CODE128", "CODE39").
public class BarcodeReaderResult
{
  private final String value;
  private final String typeName;

  public BarcodeReaderResult(String value, String typeName)
  {
    this.value = value;
    this.typeName = typeName;
  }

  public String getValue()
  {
    return value;
  }

  public String getTypeName()
  {
    return typeName;
  }
}
