// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
// Stop trigger kinds.
package com.zebra.rfid.api3;

public enum STOP_TRIGGER_TYPE
{
  STOP_TRIGGER_TYPE_HANDHELD_WITH_TIMEOUT
}
