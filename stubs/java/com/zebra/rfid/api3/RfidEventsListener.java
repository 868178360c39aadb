// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// Receives the reader's tag-read and status events.
public interface RfidEventsListener
{
  void eventReadNotify(RfidReadEvents e);

  void eventStatusNotify(RfidStatusEvents e);
}
