// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// Arms the reader: once performed, each trigger press runs an inventory.
public class Inventory
{
  private final RFIDReader reader;

  Inventory(RFIDReader reader)
  {
    this.reader = reader;
  }

  // postFilter and antennaInfo are not modelled (the app passes null for all three).
  public void perform(Object postFilter, TriggerInfo triggerInfo, Object antennaInfo)
      throws InvalidUsageException, OperationFailureException
  {
    if (!reader.isConnected())
    {
      throw new InvalidUsageException("Reader is not connected");
    }
    reader.armed = true;
  }
}
