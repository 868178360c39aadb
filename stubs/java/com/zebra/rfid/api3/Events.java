// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

import java.util.ArrayList;
import java.util.List;

// Event listeners of a reader and which events it sends.
public class Events
{
  final List<RfidEventsListener> listeners = new ArrayList<>();
  boolean inventoryStart;
  boolean inventoryStop;
  boolean tagRead;

  public void addEventsListener(RfidEventsListener listener)
  {
    if (!listeners.contains(listener))
    {
      listeners.add(listener);
    }
  }

  public void setInventoryStartEvent(boolean on)
  {
    inventoryStart = on;
  }

  public void setInventoryStopEvent(boolean on)
  {
    inventoryStop = on;
  }

  public void setTagReadEvent(boolean on)
  {
    tagRead = on;
  }

  public void setReaderDisconnectEvent(boolean on)
  {
  }

  public void setBatteryEvent(boolean on)
  {
  }

  public void setBatchModeEvent(boolean on)
  {
  }
}
