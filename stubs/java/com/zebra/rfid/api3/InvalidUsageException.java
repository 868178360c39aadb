// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// Thrown for a call the reader cannot accept in its present state.
public class InvalidUsageException extends Exception
{
  private final String vendorMessage;

  public InvalidUsageException(String vendorMessage)
  {
    super(vendorMessage);
    this.vendorMessage = vendorMessage;
  }

  public String getVendorMessage()
  {
    return vendorMessage;
  }
}
