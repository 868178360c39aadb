// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;

// Receives the reader's switch (trigger) state.
public interface ISwitchStateReceivedDelegate
{
  void switchStateReceived(SwitchState state);
}
