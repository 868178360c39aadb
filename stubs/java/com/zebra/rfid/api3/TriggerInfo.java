// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// The pair of triggers that start and stop an inventory.
public class TriggerInfo
{
  public final StartTrigger StartTrigger = new StartTrigger();
  public final StopTrigger StopTrigger = new StopTrigger();
}
