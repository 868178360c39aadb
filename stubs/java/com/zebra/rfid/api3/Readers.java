// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Lists the available readers: always the one simulated reader. A run or a test feeds it tags with feedTags.
public class Readers
{
  private static final RFIDReader DEVICE = new RFIDReader();

  public ArrayList<ReaderDevice> GetAvailableRFIDReaderList() throws InvalidUsageException
  {
    ArrayList<ReaderDevice> list = new ArrayList<>();
    list.add(new ReaderDevice(DEVICE));
    return list;
  }

  /**
   * Simulates one trigger press and release over the given tags: posted on the main looper, the
   * listeners get INVENTORY_START, then eventReadNotify (getReadTags drains the tags), then
   * INVENTORY_STOP. Returns false (and reads nothing) when the reader is not connected or no
   * inventory has been performed.
   */
  public static boolean feedTags(String... epcs)
  {
    if (!DEVICE.isConnected() || !DEVICE.armed)
    {
      return false;
    }
    final List<String> tags = new ArrayList<>(Arrays.asList(epcs));
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      @Override
      public void run()
      {
        DEVICE.pullTrigger(tags);
      }
    });
    return true;
  }
}
