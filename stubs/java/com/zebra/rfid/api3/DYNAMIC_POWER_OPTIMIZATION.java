// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
// Dynamic power optimization setting.
package com.zebra.rfid.api3;

public enum DYNAMIC_POWER_OPTIMIZATION
{
  ENABLE
}
