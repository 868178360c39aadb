// Stand-in for the TSL utilities (com.uk.tsl.utils) that the TSL ASCII protocol SDK brings; not the vendor's code.
package com.uk.tsl.utils;

// Hex text of bytes.
public final class HexEncoding
{
  private HexEncoding()
  {
  }

  public static String bytesToString(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes)
    {
      sb.append(String.format("%02X", b & 0xff));
    }
    return sb.toString();
  }
}
