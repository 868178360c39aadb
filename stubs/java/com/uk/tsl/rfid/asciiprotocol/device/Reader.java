// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.device;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.utils.ObservableTypedValue;

// The simulated reader, attached by USB. Connecting or disconnecting it tells the shared commander.
public class Reader
{
  private final String displayName;
  private boolean connected;
  private TransportType lastTransport;
  private final IAsciiTransport transport = new IAsciiTransport()
  {
    @Override
    public TransportType type()
    {
      return TransportType.USB;
    }

    @Override
    public ObservableTypedValue<ConnectionState> connectionStatus()
    {
      return new ObservableTypedValue<>(connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED);
    }
  };

  Reader(String displayName)
  {
    this.displayName = displayName;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public boolean connect()
  {
    return connect(TransportType.USB);
  }

  public boolean connect(TransportType type)
  {
    // In this stub the type argument is ignored: the last transport becomes USB and the call
    // returns true. The TSL SDK connects over the transport asked for.
    if (!connected)
    {
      connected = true;
      lastTransport = TransportType.USB;
      tellCommander();
    }
    return true;
  }

  public void disconnect()
  {
    if (connected)
    {
      connected = false;
      tellCommander();
    }
  }

  public boolean hasTransportOfType(TransportType type)
  {
    return type == TransportType.USB;
  }

  public IAsciiTransport getActiveTransport()
  {
    return transport;
  }

  public TransportType getLastTransportType()
  {
    return lastTransport;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public boolean isConnecting()
  {
    return false;
  }

  public boolean allowMultipleTransports()
  {
    return false;
  }

  private void tellCommander()
  {
    AsciiCommander commander = AsciiCommander.sharedInstance();
    if (commander != null)
    {
      commander.readerStateChanged(this);
    }
  }
}
