// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
// Kinds of status event sent to RfidEventsListener.eventStatusNotify.
package com.zebra.rfid.api3;

public enum STATUS_EVENT_TYPE
{
  INVENTORY_START_EVENT, INVENTORY_STOP_EVENT, DISCONNECTION_EVENT
}
