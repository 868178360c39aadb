// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// What the reader is.
public class ReaderCapabilities
{
  public String getModelName()
  {
    return "Simulated RFID Reader";
  }
}
