// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

// One transponder of an inventory response.
public class TransponderData
{
  private final String epc;

  public TransponderData(String epc)
  {
    this.epc = epc;
  }

  public String getEpc()
  {
    return epc;
  }

  // No TID bank is read.
  public byte[] getTidData()
  {
    return null;
  }

  public Integer getRssi()
  {
    return -45;
  }

  public Integer getPc()
  {
    return 0x3000;
  }

  public Integer getCrc()
  {
    return 0;
  }
}
