// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.device;

import android.content.Context;

// Finds readers: always the one simulated USB reader.
public class ReaderManager
{
  private static ReaderManager shared;
  private final ObservableReaderList readerList = new ObservableReaderList(new Reader("TSL Simulated Reader"));

  private ReaderManager()
  {
  }

  public static void create(Context context)
  {
    if (shared == null)
    {
      shared = new ReaderManager();
    }
  }

  public static ReaderManager sharedInstance()
  {
    return shared;
  }

  public ObservableReaderList getReaderList()
  {
    return readerList;
  }

  public boolean didCauseOnPause()
  {
    return false;
  }

  public void onPause()
  {
  }

  public void onResume()
  {
  }

  public void updateList()
  {
  }
}
