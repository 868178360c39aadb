// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.device;

import com.uk.tsl.utils.ObservableTypedValue;

// The link a reader is reached over.
public interface IAsciiTransport
{
  TransportType type();

  ObservableTypedValue<ConnectionState> connectionStatus();
}
