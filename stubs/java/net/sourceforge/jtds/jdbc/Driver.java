// Stand-in for the jTDS SQL Server JDBC driver (net.sourceforge.jtds.jdbc.Driver): takes the
// jdbc:jtds:sqlserver:// URLs the app builds and hands on to an H2 TCP server in MSSQLServer mode
// (see stubs.SqlServer); not the vendor's code.
package net.sourceforge.jtds.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Accepts jdbc:jtds:sqlserver://host[:port][/database][;name=value...] with the properties
 * databaseName, user, password and instanceName (others are ignored), and connects to
 * jdbc:h2:tcp://host:port/mem:databaseName (port 1433 by default). With no server listening
 * there the connection fails, like a database that is down.
 */
public class Driver implements java.sql.Driver
{
  public static final String PREFIX = "jdbc:jtds:sqlserver://";
  // Settings that make H2 behave like SQL Server for the app: T-SQL syntax, identifiers kept as
  // written and matched ignoring case, string comparisons ignoring case.
  public static final String H2_SETTINGS =
      ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE";

  static
  {
    try
    {
      DriverManager.registerDriver(new Driver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  // The H2 URL for a database on an H2 TCP server.
  public static String h2Url(String host, int port, String database)
  {
    return "jdbc:h2:tcp://" + host + ":" + port + "/mem:" + database + H2_SETTINGS;
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
    {
      return null;
    }
    Properties props = new Properties();
    String rest = url.substring(PREFIX.length());
    String[] parts = rest.split(";");
    String server = parts[0];
    // host[:port]; like jTDS's URL parser, a second ":" (host:port:port) ends the URL there, so
    // the properties after it (database, user, password, instance) are not read.
    String[] hostPort = server.split(":");
    for (int i = 1; i < parts.length && hostPort.length <= 2; i++)
    {
      int eq = parts[i].indexOf('=');
      if (eq > 0)
      {
        props.setProperty(parts[i].substring(0, eq).trim().toLowerCase(), parts[i].substring(eq + 1).trim());
      }
    }
    if (info != null)
    {
      for (String name : info.stringPropertyNames())
      {
        props.setProperty(name.toLowerCase(), info.getProperty(name));
      }
    }
    String database = props.getProperty("databasename", "");
    int slash = server.indexOf('/');
    if (slash >= 0)
    {
      if (database.isEmpty())
      {
        database = server.substring(slash + 1);
      }
      server = server.substring(0, slash);
    }
    hostPort = server.split(":");
    String host = hostPort[0].trim();
    int port = 1433;
    if (hostPort.length > 1 && !hostPort[1].trim().isEmpty())
    {
      try
      {
        port = Integer.parseInt(hostPort[1].trim());
      }
      catch (NumberFormatException e)
      {
        throw new SQLException("Invalid port in " + url, "08001");
      }
    }
    if (host.isEmpty())
    {
      throw new SQLException("No server name in " + url, "08001");
    }
    if (database.isEmpty())
    {
      database = "master";
    }
    Properties h2 = new Properties();
    h2.setProperty("user", props.getProperty("user", "sa"));
    h2.setProperty("password", props.getProperty("password", ""));
    return new org.h2.Driver().connect(h2Url(host, port, database), h2);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  @Override
  public int getMinorVersion()
  {
    return 3;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
