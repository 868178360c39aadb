// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// An available reader device.
public class ReaderDevice
{
  private final RFIDReader reader;

  ReaderDevice(RFIDReader reader)
  {
    this.reader = reader;
  }

  public RFIDReader getRFIDReader()
  {
    return reader;
  }
}
