// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// When an inventory stops.
public class StopTrigger
{
  public final HandheldTrigger Handheld = new HandheldTrigger();
  private STOP_TRIGGER_TYPE type;

  public void setTriggerType(STOP_TRIGGER_TYPE type)
  {
    this.type = type;
  }
}
