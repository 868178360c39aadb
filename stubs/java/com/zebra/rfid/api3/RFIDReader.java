// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

// The simulated reader. There is one (see Readers); it reads the tags fed with Readers.feedTags.
public class RFIDReader
{
  public final Config Config = new Config();
  public final Actions Actions = new Actions(this);
  public final Events Events = new Events();
  public final ReaderCapabilities ReaderCapabilities = new ReaderCapabilities();

  private boolean connected;
  boolean armed;

  RFIDReader()
  {
  }

  public void connect() throws InvalidUsageException, OperationFailureException
  {
    connected = true;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public void disconnect() throws InvalidUsageException, OperationFailureException
  {
    connected = false;
    armed = false;
  }

  // Releases the reader: its listeners and queued tags are dropped.
  public void Dispose()
  {
    connected = false;
    armed = false;
    Events.listeners.clear();
    synchronized (Actions.readTags)
    {
      Actions.readTags.clear();
    }
  }

  // One trigger press and release reading the given tags (runs on the main thread, see Readers.feedTags).
  void pullTrigger(List<String> epcs)
  {
    if (!connected || !armed)
    {
      return;
    }
    fireStatus(STATUS_EVENT_TYPE.INVENTORY_START_EVENT, Events.inventoryStart);
    synchronized (Actions.readTags)
    {
      for (String epc : epcs)
      {
        Actions.readTags.add(new TagData(epc));
      }
    }
    if (Events.tagRead && !epcs.isEmpty())
    {
      for (RfidEventsListener l : new ArrayList<>(Events.listeners))
      {
        l.eventReadNotify(new RfidReadEvents());
      }
    }
    fireStatus(STATUS_EVENT_TYPE.INVENTORY_STOP_EVENT, Events.inventoryStop);
  }

  private void fireStatus(STATUS_EVENT_TYPE type, boolean enabled)
  {
    if (!enabled)
    {
      return;
    }
    for (RfidEventsListener l : new ArrayList<>(Events.listeners))
    {
      l.eventStatusNotify(new RfidStatusEvents(type));
    }
  }
}
