// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
// Batch mode setting (the simulated reader never batches).
package com.zebra.rfid.api3;

public enum BATCH_MODE
{
  DISABLE
}
