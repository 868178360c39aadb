/*
 * Exercises the SQL features against a local SQL server started for each test from a schema file.
 * Its port is written into the host's encrypted destinations file as connection InventoryDB before
 * the app provisions. The tests cover lookups that fill fields, lookups after a start without the
 * host, no-row and null results, posted statements, and statements queued on the device while the
 * database is down and sent on Transmit. They also cover a script's Load SQL, a source database
 * loaded on entry, and a data source giving a port and instance name. query reads the database
 * directly, so results are checked without going through the app.
 */
package com.lanlavo.std_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sourceforge.jtds.jdbc.Driver;
import stubs.SqlServer;

/** SQL lookups, the SQL source database, SQL transactions and a script's Load SQL against the SQL Server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SqlTest extends AppTestBase {
  private SqlServer sql;

  @Before
  public void startSql() throws Exception {
    // Port 0 picks a free port; in the data source, host and port are separated by "~".
    sql = SqlServer.start(0, "DCCSample", new File("stubs/sql/schema.sql"));
    destinations("Data Source=127.0.0.1~" + sql.port() + ";Initial Catalog=DCCSample;User ID=sa;Password=");
  }

  @After
  public void stopSql() {
    sql.stop();
  }

  /** Writes the host's SQL/Destinations.txt.aenc with the connection InventoryDB (AES/CBC, key and IV 16 zero bytes). */
  private void destinations(String connection) throws Exception {
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]));
    // One CRLF-terminated line per destination: name, type, connection string.
    byte[] data = c.doFinal(("InventoryDB,SQL," + connection + "\r\n").getBytes(StandardCharsets.UTF_8));
    Files.write(new File(hostRoot, "Inventory/ACME/SQL/Destinations.txt.aenc").toPath(), data);
  }

  /** The first column of the first row, read straight from the stand-in's database; null when none. */
  private String query(String select, String param) {
    Properties p = new Properties();
    p.setProperty("user", "sa");
    p.setProperty("password", "");
    // Driver.h2Url gives the URL used to connect to the same database the app reaches.
    try (Connection c = new org.h2.Driver().connect(Driver.h2Url("127.0.0.1", sql.port(), "DCCSample"), p);
         PreparedStatement ps = c.prepareStatement(select)) {
      ps.setString(1, param);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    } catch (Exception e) {
      // Any failure returns null like an empty result, so a waitFor on query simply keeps polling.
      return null;
    }
  }

  /** Waits until the background tasks the app has started so far are done (they run one after another). */
  private void drainTasks() throws Exception {
    // The serial executor runs tasks one after another, so this empty task finishes only after
    // every task queued before it; the 30 s limit stops a stuck task from hanging the test.
    FutureTask<Void> done = new FutureTask<>(() -> null);
    AsyncTask.SERIAL_EXECUTOR.execute(done);
    done.get(30, TimeUnit.SECONDS);
    idle();
  }

  @Test
  public void aSqlLookupFillsTheFieldsAndSaysFound() throws Exception {
    openTransaction("ItemInfo");
    enter("ItemNo", "1001");
    // The lookup runs in the background, so the test waits for Description before checking the
    // other field and the alert.
    waitFor(() -> value("Description").equals("Widget Small"));
    assertEquals("25", value("Qty"));
    assertEquals("Found ItemNo!", alertMessage());
  }

  @Test
  public void aSqlLookupWorksAfterAStartWithoutTheHost() throws Exception {
    // The device is provisioned and then the host is stopped, so the lookup after restart must
    // work from what is already on the device.
    provision();
    host.stop();
    restart();
    click("Log In");
    login("bob", "secret");
    waitFor(() -> "CUSTMENU".equals(tag()));
    click("ItemInfo");
    enter("ItemNo", "1001");
    waitFor(() -> value("Description").equals("Widget Small"));
  }

  @Test
  public void aValueWithNoRowSaysTheQueryReturnedNoRows() throws Exception {
    openTransaction("ItemInfo");
    enter("ItemNo", "9999");
    waitFor(() -> status().startsWith("!"));
    assertEquals("!SQL Query Returned 0 Rows!", status());
  }

  @Test
  public void aPostedTransactionRunsAllItsStatements() throws Exception {
    openTransaction("StockIn");
    enter("ItemNo", "1002");
    enter("Qty", "5");
    // Receiving 5 of 1002 must raise its stock to 15 and add a Scans row of 5; with the database
    // up nothing is left in the SQL transaction folder.
    waitFor(() -> "15".equals(query("SELECT Qty FROM Items WHERE ItemNo = ?", "1002")));
    assertEquals("5", query("SELECT Qty FROM Scans WHERE ItemNo = ?", "1002"));
    assertEquals(0, Clientfuncs.get_num_sqltrxfiles_on_device());
  }

  @Test
  public void withTheDatabaseDownTheStatementsWaitOnTheDeviceUntilTransmit() throws Exception {
    // The port is kept so that the restarted server is reachable at the address already
    // configured.
    int port = sql.port();
    sql.stop();
    openTransaction("Tally");
    enter("ItemNo", "1001");
    enter("Qty", "2");
    enter("ItemNo", "1003");
    enter("Qty", "4");
    controller.get().onBackPressed();
    drainTasks();
    String[] saved = new File(DCCClientActivity.sql_trx_dir).list();
    assertEquals(1, saved.length);
    assertTrue(saved[0].endsWith(".sqltrx"));
    // Both scans are held in one .sqltrx file of four statement lines, and Transmit later reports
    // all 4 executed.
    assertEquals(4, Files.readAllLines(new File(DCCClientActivity.sql_trx_dir, saved[0]).toPath()).size());
    sql = SqlServer.start(port, "DCCSample", new File("stubs/sql/schema.sql"));
    shadowOf(controller.get()).clickMenuItem(R.id.transmit);
    waitFor(() -> alertMessage().contains("SQL: Executed"));
    assertEquals("SQL: Executed 4 out of 4", alertMessage());
    assertEquals("2", query("SELECT Qty FROM Scans WHERE ItemNo = ?", "1001"));
    assertEquals("4", query("SELECT Qty FROM Items WHERE ItemNo = ?", "1003"));
    assertEquals(0, Clientfuncs.get_num_sqltrxfiles_on_device());
  }

  @Test
  public void aScriptsLoadSqlLoadsRowsIntoItsDbVariable() throws Exception {
    openTransaction("ItemInfo");
    enter("ItemNo", "1003");
    // Entering Qty 7, the value the lookup filled in for 1003, sets off the script whose loaded
    // rows give the low-stock status.
    waitFor(() -> value("Qty").equals("7"));
    enter("Qty", "7");
    assertEquals("Items low in stock!", status());
  }

  @Test
  public void theSqlSourceDatabaseIsLoadedOnEntry() throws Exception {
    provision();
    login("bob", "secret");
    waitFor(() -> "CUSTMENU".equals(tag()));
    click("Shelf");
    // The source database is loaded as the Shelf transaction opens, so the later item entry is
    // answered from it.
    waitFor(() -> status().equals("SQL:Loaded Source DB!"));
    enter("ItemNo", "1003");
    assertEquals("Gadget Blue", value("Description"));
  }

  @Test
  public void aDestinationWithPortAndInstanceNameReachesItsDatabase() throws Exception {
    // The instance name follows the port; the lookup must still reach the database on that port.
    destinations("Data Source=127.0.0.1~" + sql.port() + "\\SQLEXPRESS;Initial Catalog=DCCSample;User ID=sa;Password=");
    openTransaction("ItemInfo");
    enter("ItemNo", "1002");
    waitFor(() -> value("Description").equals("Widget Large") || status().startsWith("!"));
    assertEquals("Widget Large", value("Description"));
  }

  @Test
  public void aNullInTheRowIsAnEmptyValue() throws Exception {
    openTransaction("ItemInfo");
    enter("ItemNo", "1004");
    waitFor(() -> value("Qty").equals("3") || status().startsWith("!"));
    assertEquals("3", value("Qty"));
    // A NULL column in the row arrives as an empty field value.
    assertEquals("", value("Description"));
  }
}
