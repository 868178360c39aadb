// Stand-in for the TSL ASCII protocol SDK (com.uk.tsl.rfid.asciiprotocol): a plain simulated reader; not the vendor's code.
package com.uk.tsl.rfid.asciiprotocol.responders;

// Anything an AsciiCommander can hand responses to (addResponder / removeResponder).
public interface IAsciiCommandResponder
{
}
