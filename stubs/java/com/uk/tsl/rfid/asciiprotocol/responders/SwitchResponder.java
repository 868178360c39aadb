// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

// Hands switch state changes to its delegate (the simulated reader has no switch to press).
public class SwitchResponder implements IAsciiCommandResponder
{
  private ISwitchStateReceivedDelegate delegate;

  public void setSwitchStateReceivedDelegate(ISwitchStateReceivedDelegate delegate)
  {
    this.delegate = delegate;
  }
}
