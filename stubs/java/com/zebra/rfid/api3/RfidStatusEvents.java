// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// A status event; StatusEventData is never null.
public class RfidStatusEvents
{
  public final StatusEventData StatusEventData;

  public RfidStatusEvents(STATUS_EVENT_TYPE type)
  {
    StatusEventData = new StatusEventData(type);
  }
}
