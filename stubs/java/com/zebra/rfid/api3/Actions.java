// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

import java.util.ArrayDeque;

// Operations of a reader: the inventory and the queue of tags read.
public class Actions
{
  public final Inventory Inventory;
  final ArrayDeque<TagData> readTags = new ArrayDeque<>();

  Actions(RFIDReader reader)
  {
    Inventory = new Inventory(reader);
  }

  // Drains up to max tags from the read queue; null when nothing is queued.
  public TagData[] getReadTags(int max)
  {
    synchronized (readTags)
    {
      int n = Math.min(max, readTags.size());
      if (n <= 0)
      {
        return null;
      }
      TagData[] out = new TagData[n];
      for (int i = 0; i < n; i++)
      {
        out[i] = readTags.poll();
      }
      return out;
    }
  }
}
