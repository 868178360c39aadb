// Stand-in for the Zebra RFID API3 SDK (com.zebra.rfid.api3): a plain simulated reader; not the vendor's code.
package com.zebra.rfid.api3;

// A tag-read event; the tags themselves are fetched with Actions.getReadTags.
public class RfidReadEvents
{
}
