/*
 * Checks label printing over TCP. Each test points a printer address in the host configuration at
 * a local ServerSocket before the app provisions, then reads what the app sends and compares it
 * with the expected label text. The tests cover printing from a Label transaction and from a
 * script's PrintLabel, errors for an unreachable printer or a missing format, and picking a
 * printer in the print manager. They also cover reprint and taking a discovered Bluetooth device
 * as the printer.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintTest extends AppTestBase {
  /**
   * Every listener opened by printer() goes here so that closePrinters can free its port after the
   * test.
   */
  private final List<ServerSocket> printers = new ArrayList<>();

  @After
  public void closePrinters() throws Exception {
    // A ServerSocket a test already closed is closed again here, which has no effect.
    for (ServerSocket s : printers) s.close();
  }

  /**
   * The expected bytes must match exactly, including the CRLF line ends, with the item and
   * quantity filled into the two text fields.
   */
  private static String label(String item, String qty) {
    return "^XA\r\n^FO40,40^A0N,40,40^FDItem: " + item + "^FS\r\n^FO40,100^A0N,40,40^FDQty: " + qty + "^FS\r\n^XZ\r\n";
  }

  /** Replaces text in the host's copy of the configuration (before provisioning downloads it). */
  private void config(String from, String to) throws Exception {
    // This only takes effect when called before openTransaction provisions the device, since the
    // app works from its downloaded copy.
    Path cfg = hostRoot.toPath().resolve("DataFiles/ACMEdcp_shell.txt");
    Files.write(cfg, new String(Files.readAllBytes(cfg)).replace(from, to).getBytes());
  }

  /** A TCP listener on 127.0.0.1 that stands in for the sample printer at sampleAddress. */
  private ServerSocket printer(String sampleAddress) throws Exception {
    // Port 0 lets the system choose a free port, so tests never compete for a fixed printer port.
    ServerSocket s = new ServerSocket(0);
    printers.add(s);
    config(sampleAddress, "127.0.0.1:" + s.getLocalPort());
    return s;
  }

  private static String received(ServerSocket printer) throws Exception {
    // accept gives up after 5 s, so a label that never arrives fails the test with a timeout
    // instead of hanging it.
    printer.setSoTimeout(5000);
    try (Socket s = printer.accept()) {
      // readAllBytes returns once the app closes its connection, so the whole label is captured.
      return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private void menu(int id) {
    shadowOf(controller.get()).clickMenuItem(id);
    idle();
  }

  private void managerClick(String text) {
    // Only Buttons whose text matches exactly are clicked; other TextViews with the same text are
    // ignored.
    for (TextView v : texts(DCCClientActivity.print_manager.result)) {
      if (v instanceof Button && v.getText().toString().equals(text)) v.performClick();
    }
    idle();
  }

  private String managerText() {
    StringBuilder sb = new StringBuilder();
    for (TextView t : texts(DCCClientActivity.print_manager.result)) sb.append(t.getText()).append('\n');
    return sb.toString();
  }

  /**
   * The entered "a100" is printed as "A100", and ItemNo is cleared after printing.
   */
  @Test
  public void labelTransactionPrintsItsFieldsOnItsPrinter() throws Exception {
    ServerSocket dock = printer("127.0.0.1:9100");
    openTransaction("Label");
    enter("ItemNo", "a100");
    enter("Qty", "5");
    assertEquals("Label(s) Printed on Dock Okay!", status());
    assertEquals(label("A100", "5"), received(dock));
    assertEquals("", value("ItemNo"));
  }

  /**
   * The Ship script's PrintLabel sends B300 and 3 to the Dock printer, and the transaction is
   * still saved afterwards.
   */
  @Test
  public void scriptPrintLabelPrintsTheValuesItNames() throws Exception {
    ServerSocket dock = printer("127.0.0.1:9100");
    openTransaction("Ship");
    enter("ItemNo", "B300");
    enter("Qty", "3");
    assertEquals(label("B300", "3"), received(dock));
    assertEquals("Transaction saved to device!", status());
  }

  @Test
  public void unreachablePrinterOrMissingFormatReportsAnErrorAtOnce() throws Exception {
    // Closing the listener at once makes the connection fail, and the error must arrive in under
    // 4000 ms rather than after a long wait.
    ServerSocket gone = printer("127.0.0.1:9100");
    gone.close();
    openTransaction("Label");
    enter("ItemNo", "A100");
    long start = System.currentTimeMillis();
    enter("Qty", "5");
    assertEquals("!Print Error:I/O Error!", status());
    assertTrue("screen held " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 4000);
    // Deleting Item.fmt from local storage makes the next entry report the missing format instead
    // of a connection error.
    new File(DCCClientActivity.local_storage + "Item.fmt").delete();
    enter("Qty", "5");
    assertEquals("!Format not found (Item)", status());
  }

  @Test
  public void scriptPrintLabelWithoutAFormatIsACompileError() throws Exception {
    ServerSocket dock = printer("127.0.0.1:9100");
    // Stripping the format and values from PrintLabel makes the script fail to compile, so no
    // transaction file is written.
    config("PrintLabel Dock Item [ItemNo] [Qty]", "PrintLabel Dock");
    openTransaction("Ship");
    enter("ItemNo", "B300");
    enter("Qty", "3");
    assertTrue(screenText(), screenText().contains("Too few parameters"));
    assertEquals(0, Clientfuncs.get_num_trxfiles_on_device());
  }

  /**
   * Selecting Office stores it under SelectedPrinter in the default shared preferences, and the
   * next label goes to Office's socket instead of Dock's.
   */
  @Test
  public void printerChosenInTheManagerTakesTheNextLabel() throws Exception {
    printer("127.0.0.1:9100");
    ServerSocket office = printer("127.0.0.1:9101");
    openTransaction("Label");
    menu(R.id.printmanager);
    assertTrue(DCCClientActivity.print_manager.dlg.isShowing());
    managerClick("Office");
    assertTrue(managerText().contains("Selected: Office"));
    assertEquals("Office", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("SelectedPrinter", ""));
    enter("ItemNo", "C7");
    enter("Qty", "2");
    assertEquals(label("C7", "2"), received(office));
    assertEquals("Label(s) Printed on Office Okay!", status());
  }

  @Test
  public void reprintSendsTheSameBytesAgain() throws Exception {
    ServerSocket dock = printer("127.0.0.1:9100");
    openTransaction("Label");
    enter("ItemNo", "A100");
    enter("Qty", "5");
    String first = received(dock);
    // Reprint opens a second connection to the same listener, and its bytes must equal the first
    // label's.
    menu(R.id.reprint);
    assertEquals(first, received(dock));
    assertEquals("Label(s) Printed on Dock Okay!", status());
  }

  @Test
  public void discoveredDeviceScannedIntoScanBTBecomesTheBluetoothPrinter() throws Exception {
    // Both Bluetooth permissions are granted first so the manager may start discovery.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    openTransaction("Label");
    menu(R.id.printmanager);
    managerClick("Discover");
    assertTrue(managerText().contains("Discovering Bluetooth devices..."));
    // Broadcasting ACTION_FOUND for this device and then ACTION_DISCOVERY_FINISHED plays a
    // discovery that finds exactly one device, listed as name/address/bond state.
    BluetoothDevice zq = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:DD");
    shadowOf(zq).setName("ZQ520");
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, zq));
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    idle();
    assertEquals("ZQ520/00:11:22:AA:BB:DD/NOT Bonded", DCCClientActivity.print_manager.get_control("Devices").adapter.getItem(0));
    assertTrue(managerText().contains("Found 1 Bluetooth device(s)"));
    EditText scan = DCCClientActivity.print_manager.get_control("ScanBT").et;
    // The scanned address without colons is matched to the discovered device. The printer named
    // Mobile then takes its colon form, and both the address and device name are remembered.
    scan.setText("001122AABBDD");
    scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    scan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    idle();
    assertTrue(managerText().contains("Selected: Mobile"));
    assertEquals("Mobile", DCCClientActivity.prn_mgr.selected_printer.name);
    assertEquals("00:11:22:AA:BB:DD", DCCClientActivity.prn_mgr.selected_printer.address);
    assertEquals("00:11:22:AA:BB:DD", DCCClientActivity.get_remember_entry("BTPrinter"));
    assertEquals("ZQ520", DCCClientActivity.get_remember_entry("BTPrintername"));
    assertEquals("Mobile", PreferenceManager.getDefaultSharedPreferences(controller.get()).getString("SelectedPrinter", ""));
  }
}
