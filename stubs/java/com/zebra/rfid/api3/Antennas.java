// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// The reader's antennas (the simulated reader has one and nothing to tune).
public class Antennas
{
  public void getSingulationControl(int antennaId)
  {
  }
}
