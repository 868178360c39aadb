// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// Handheld trigger settings of a start or stop trigger.
public class HandheldTrigger
{
  private HANDHELD_TRIGGER_EVENT_TYPE event;
  private int timeout;

  public void setHandheldTriggerEvent(HANDHELD_TRIGGER_EVENT_TYPE event)
  {
    this.event = event;
  }

  public void setHandheldTriggerTimeout(int timeout)
  {
    this.timeout = timeout;
  }
}
