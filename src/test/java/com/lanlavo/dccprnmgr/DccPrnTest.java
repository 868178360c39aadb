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
    try (ServerSocket printer = new ServerSocket(0)) {
      dcc_prn prn = new dcc_prn("Dock", "Zebra", "IP", "127.0.0.1:" + printer.getLocalPort());
      prn.print(null, null, "", "^XA^FDHello^FS^XZ", false);
      try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
        assertEquals("^XA^FDHello^FS^XZ", new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
      assertEquals("Label(s) Printed on Dock Okay!", prn.result_message);
      assertEquals("Ready", prn.status);
    }
  }

  @Test
  public void closedPortReportsError() throws Exception {
    int port;
    try (ServerSocket gone = new ServerSocket(0)) {
      port = gone.getLocalPort();
    }
    dcc_prn prn = new dcc_prn("Dock", "Zebra", "IP", "127.0.0.1:" + port);
    prn.print(null, null, "RAW", "^XA^XZ", false);
    assertEquals("I/O Error!", prn.errs.get(0));
  }
}
