// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

// Told when a command's response begins and ends.
public interface ICommandResponseLifecycleDelegate
{
  void responseBegan();

  void responseEnded();
}
