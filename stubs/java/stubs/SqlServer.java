// Stand-in for the SQL Server the app reaches through jTDS: an H2 TCP server on 127.0.0.1 whose
// in-memory database is seeded from stubs/sql/schema.sql. Our own launcher, not vendor code.
package stubs;

import net.sourceforge.jtds.jdbc.Driver;

import org.h2.tools.RunScript;
import org.h2.tools.Server;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * start(port, database, script) starts an H2 TCP server (local connections only) and runs the
 * script into the in-memory database of that name as user "sa" with an empty password; the app
 * then reaches it with jdbc:jtds:sqlserver://127.0.0.1:port;databaseName=database;user=sa;password=
 * (a .NET "Data Source=127.0.0.1,port;Initial Catalog=database;User ID=sa;Password=").
 * Command: java -cp <classes>:<h2.jar> stubs.SqlServer [port] [database] [script]
 * (defaults 1433, DCCSample, stubs/sql/schema.sql); it runs until killed.
 */
public final class SqlServer
{
  public static final String DEFAULT_DATABASE = "DCCSample";
  public static final String USER = "sa";
  public static final String PASSWORD = "";

  private final Server server;
  private final Connection keeper;

  private SqlServer(Server server, Connection keeper)
  {
    this.server = server;
    this.keeper = keeper;
  }

  // Port 0 takes a free port.
  public static SqlServer start(int port, String database, File script) throws SQLException
  {
    Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists", "-tcpDaemon").start();
    try
    {
      Properties props = new Properties();
      props.setProperty("user", USER);
      props.setProperty("password", PASSWORD);
      Connection conn = new org.h2.Driver().connect(Driver.h2Url("127.0.0.1", server.getPort(), database), props);
      if (script != null)
      {
        try (Reader reader = new FileReader(script, StandardCharsets.UTF_8))
        {
          RunScript.execute(conn, reader);
        }
      }
      return new SqlServer(server, conn);
    }
    catch (Exception e)
    {
      server.stop();
      throw e instanceof SQLException ? (SQLException) e : new SQLException(e);
    }
  }

  public static SqlServer start(int port) throws SQLException
  {
    return start(port, DEFAULT_DATABASE, new File("stubs/sql/schema.sql"));
  }

  public int port()
  {
    return server.getPort();
  }

  // Stops the server; its databases are gone.
  public void stop()
  {
    try
    {
      keeper.createStatement().execute("SHUTDOWN");
      keeper.close();
    }
    catch (SQLException ignored)
    {
    }
    server.stop();
  }

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 1433;
    String database = args.length > 1 ? args[1] : DEFAULT_DATABASE;
    File script = new File(args.length > 2 ? args[2] : "stubs/sql/schema.sql");
    SqlServer s = start(port, database, script);
    System.out.println("SQL Server stand-in (H2) on 127.0.0.1:" + s.port() + ", database " + database + ", user " + USER);
    Thread.currentThread().join();
  }
}
