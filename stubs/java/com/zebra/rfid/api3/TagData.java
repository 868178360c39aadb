// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// One tag read by the simulated reader.
public class TagData
{
  private final String tagId;

  public TagData(String tagId)
  {
    this.tagId = tagId;
  }

  public String getTagID()
  {
    return tagId;
  }
}
