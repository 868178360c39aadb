// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// The data of a status event: its type.
public class StatusEventData
{
  private final STATUS_EVENT_TYPE type;

  StatusEventData(STATUS_EVENT_TYPE type)
  {
    this.type = type;
  }

  public STATUS_EVENT_TYPE getStatusEventType()
  {
    return type;
  }

  @Override
  public String toString()
  {
    return type.toString();
  }
}
