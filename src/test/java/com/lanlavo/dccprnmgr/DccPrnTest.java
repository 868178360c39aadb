/*
 * Tests dcc_prn against a local ServerSocket acting as a network printer, checking the bytes it
 * receives and the result_message, status and errs the printer object reports afterwards, plus a
 * Bluetooth address that cannot be used.
 */
package com.lanlavo.dccprnmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DccPrnTest {
  @Test
  public void rawStreamReachesIpPrinter() throws Exception {
    // Port 0 lets the OS pick a free port; print can connect before accept is called because the
    // connection waits in the socket's backlog.
    try (ServerSocket printer = new ServerSocket(0)) {
      dcc_prn prn = new dcc_prn("Dock", "Zebra", "IP", "127.0.0.1:" + printer.getLocalPort());
      prn.print(null, null, "", "^XA^FDHello^FS^XZ", false);
      try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
        // readAllBytes only returns at end of stream, so this also shows that print closed the
        // connection.
        assertEquals("^XA^FDHello^FS^XZ", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      assertEquals("Label(s) Printed on Dock Okay!", prn.result_message);
      assertEquals("Ready", prn.status);
    }
  }

  @Test
  public void closedPortReportsError() throws Exception {
    int port;
    // Binding and closing at once leaves a port that nothing listens on, so the connect is
    // refused.
    try (ServerSocket gone = new ServerSocket(0)) {
      port = gone.getLocalPort();
    }
    dcc_prn prn = new dcc_prn("Dock", "Zebra", "IP", "127.0.0.1:" + port);
    prn.print(null, null, "RAW", "^XA^XZ", false);
    assertEquals("I/O Error!", prn.errs.get(0));
  }

  @Test
  public void printerNameWithADollarSignIsShownInTheResult() throws Exception {
    try (ServerSocket printer = new ServerSocket(0)) {
      dcc_prn prn = new dcc_prn("Dock $2", "Zebra", "IP", "127.0.0.1:" + printer.getLocalPort());
      prn.print(null, null, "RAW", "^XA^XZ", false);
      printer.accept().close();
      assertEquals("Label(s) Printed on Dock $2 Okay!", prn.result_message);
      assertEquals("Ready", prn.status);
    }
  }

  @Test
  public void bluetoothPrinterWithAMistypedAddressReportsAFailure() {
    // Only five colon-separated pairs, one short of a Bluetooth address.
    dcc_prn prn = new dcc_prn("Mobile", "Zebra", "Bluetooth", "00:11:22:AA:BB");
    prn.print(null, null, "RAW", "^XA^XZ", false);
    assertEquals("[Could not create BT Socket]", prn.errs.toString());
    assertEquals("Ready", prn.status);
    assertTrue(prn.result_message, prn.result_message.startsWith("!"));
  }
}
