// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

// Receives each transponder of an inventory response.
public interface ITransponderReceivedDelegate
{
  void transponderReceived(TransponderData transponder, boolean moreAvailable);
}
