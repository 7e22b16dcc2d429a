/* Stand-in for GlobalScan NX, another application on the device: its sign-on service over HTTPS
 * on 127.0.0.1:51443 (/gsnx/SDKService/Login, Logout, ForceLogout), with the self-signed key in
 * stubs/resources/globalscan.p12. It keeps who is signed in and prints each sign-in and sign-out. */
package devicehost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GlobalScanServer implements HttpHandler
{
  static final int PORT = 51443;
  private static final String PATH = "/gsnx/SDKService/";
  private static final char[] KEYSTORE_PASSWORD = "globalscan".toCharArray();

  private static HttpsServer _server;
  /** What the signed-in user's Login request held, or null when nobody is signed in. */
  private static String _signedIn;

  /**
   * Starts listening; when the port cannot be had it says so and the device runs without
   * GlobalScan NX (the client then finds it not running); called again, it tries again.
   * @return whether it is listening
   */
  public static synchronized boolean start()
  {
    if (_server != null)
    {
      return true;
    }
    try
    {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      InputStream in = GlobalScanServer.class.getResourceAsStream("/globalscan.p12");
      try
      {
        ks.load(in, KEYSTORE_PASSWORD);
      }
      finally
      {
        in.close();
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, KEYSTORE_PASSWORD);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);

      HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server.createContext(PATH, new GlobalScanServer());
      server.start();
      _server = server;
      _signedIn = null;
    }
    catch (Exception e)
    {
      System.out.println("GlobalScan NX: not started, cannot listen on 127.0.0.1:" + PORT + ": " + e);
    }
    return _server != null;
  }

  static synchronized void stop()
  {
    if (_server != null)
    {
      _server.stop(0);
      _server = null;
    }
  }

  /**
   * @return "userName=... email=... domain=... homeDirectory=..." of the user signed in, or null.
   */
  public static synchronized String signedIn()
  {
    return _signedIn;
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    String call = exchange.getRequestURI().getPath().substring(PATH.length());
    String request = new String(readAll(exchange.getRequestBody()), "UTF-8");
    int status = 200;
    String result = "SUCCESS";

    synchronized (GlobalScanServer.class)
    {
      if (call.equals("Login"))
      {
        String userName = element(request, "userName");
        if (StringUtils.isBlank(userName))
        {
          result = "FAILED";
        }
        else
        {
          _signedIn = "userName=" + userName + " email=" + element(request, "emailAddress")
            + " domain=" + element(request, "domain") + " homeDirectory=" + element(request, "homeDirectory");
          System.out.println("GlobalScan NX: signed in " + _signedIn);
        }
      }
      else if (call.equals("Logout") || call.equals("ForceLogout"))
      {
        if (_signedIn != null)
        {
          System.out.println("GlobalScan NX: signed out (" + call + ") " + _signedIn);
          _signedIn = null;
        }
      }
      else
      {
        status = 404;
        result = "UNKNOWN_CALL";
      }
    }

    byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>" + result + "</result></response>").getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(status, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  /** The text of the first element with that name, unescaped; "" when there is none. */
  private static String element(String xml, String name)
  {
    return StringEscapeUtils.unescapeXml(StringUtils.trimToEmpty(StringUtils.substringBetween(xml, "<" + name + ">", "</" + name + ">")));
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[1024];
    for (int n; (n = in.read(b)) > 0;)
    {
      buf.write(b, 0, n);
    }
    in.close();
    return buf.toByteArray();
  }
}
