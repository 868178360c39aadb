// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
// Start trigger kinds.
package com.zebra.rfid.api3;

public enum START_TRIGGER_TYPE
{
  START_TRIGGER_TYPE_HANDHELD
}
