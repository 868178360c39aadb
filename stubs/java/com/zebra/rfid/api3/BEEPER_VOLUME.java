// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
// Beeper volume setting.
package com.zebra.rfid.api3;

public enum BEEPER_VOLUME
{
  QUIET_BEEP
}
