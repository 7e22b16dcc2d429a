/* Stand-in for the real application server: a small working server on the loopback binary port
 * (default 9193) that answers the calls ServerConnection makes (see Calls) from one data file,
 * and prints one line per change it makes. */
package appserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * Usage: <code>java appserver.AppServer [port] [data-file]</code>. Without a data file the
 * classpath resource appserver-data.properties is used. Operator commands on standard input:
 * <code>set &lt;device-config-key&gt; &lt;value&gt;</code>, <code>balance &lt;user-or-account&gt;</code>,
 * <code>quit</code>.
 */
public class AppServer
{
    public static final int DEFAULT_PORT = 9193;

    private final ServerSocket _serverSocket;
    private final Calls _calls;
    private final List _lines = new ArrayList();
    private final List _sockets = new ArrayList();

    private AppServer(int port, Properties data) throws IOException
    {
        _calls = new Calls(this, data);
        _serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        AppServer server = start(port, loadData(args.length > 1 ? args[1] : null));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // At the end of standard input the server keeps running (its accept thread is not a daemon).
        while ((line = in.readLine()) != null)
        {
            String[] words = StringUtils.split(line.trim(), null, 3);
            if (words.length == 0)
            {
                continue;
            }
            if (words[0].equals("quit"))
            {
                server.stop();
                break;
            }
            else if (words[0].equals("set") && words.length >= 2)
            {
                server.setDeviceConfig(words[1], words.length > 2 ? words[2] : "");
            }
            else if (words[0].equals("balance") && words.length == 2)
            {
                System.out.println("Balance of " + words[1] + ": " + Calls.money(server.getBalance(words[1])));
            }
            else
            {
                System.out.println("Commands: set <device-config-key> <value> | balance <user-or-account> | quit");
            }
        }
    }

    /**
     * @param pathOrNull a properties file, or null for the classpath resource appserver-data.properties.
     */
    public static Properties loadData(String pathOrNull) throws IOException
    {
        InputStream in = pathOrNull == null ? AppServer.class.getResourceAsStream("/appserver-data.properties")
                : new FileInputStream(pathOrNull);
        if (in == null)
        {
            throw new IOException("appserver-data.properties not found on the classpath");
        }
        try
        {
            Properties data = new Properties();
            data.load(in);
            return data;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Starts serving on 127.0.0.1.
     *
     * @param port the port, or 0 for any free one (see {@link #getPort()}).
     * @param data the server's data (see {@link #loadData(String)}); it is changed as the server works.
     */
    public static AppServer start(int port, Properties data) throws IOException
    {
        final AppServer server = new AppServer(port, data);
        new Thread(new Runnable()
        {
            public void run()
            {
                server.acceptConnections();
            }
        }, "appserver-accept").start();
        server.print("Application server stand-in listening on 127.0.0.1:" + server.getPort());
        return server;
    }

    public int getPort()
    {
        return _serverSocket.getLocalPort();
    }

    /**
     * Stops listening and drops every open connection.
     */
    public void stop()
    {
        closeQuietly(_serverSocket);
        synchronized (_sockets)
        {
            for (Iterator i = _sockets.iterator(); i.hasNext();)
            {
                closeQuietly((Socket) i.next());
            }
        }
        print("Application server stand-in stopped");
    }

    /**
     * Changes a device setting (as the operator's set command) and moves system.config-last-updated.
     */
    public void setDeviceConfig(String key, String value)
    {
        _calls.setDeviceSetting(key, value);
    }

    /**
     * @return the balance of a user, or else of the shared account with that id.
     */
    public double getBalance(String userOrSharedAccountId)
    {
        return _calls.getBalance(userOrSharedAccountId);
    }

    /**
     * @return a copy of the lines printed so far.
     */
    public List getLines()
    {
        synchronized (_lines)
        {
            return new ArrayList(_lines);
        }
    }

    void print(String line)
    {
        synchronized (_lines)
        {
            _lines.add(line);
        }
        System.out.println("[appserver] " + line);
    }

    private static void closeQuietly(Closeable socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            // ignore
        }
    }

    private void acceptConnections()
    {
        while (!_serverSocket.isClosed())
        {
            try
            {
                final Socket socket = _serverSocket.accept();
                synchronized (_sockets)
                {
                    _sockets.add(socket);
                }
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        serve(socket);
                    }
                }, "appserver-connection-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                // closed by stop()
            }
        }
    }

    /**
     * Answers the calls of one connection: each request is a method name and an argument array;
     * each reply is true and the result, or false and the error text.
     */
    private void serve(Socket socket)
    {
        try
        {
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.flush();
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true)
            {
                String method = (String) in.readObject();
                Object[] args = (Object[]) in.readObject();
                boolean ok = true;
                Object result;
                try
                {
                    result = _calls.invoke(method, args);
                }
                catch (Exception e)
                {
                    ok = false;
                    result = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                out.reset();
                out.writeBoolean(ok);
                out.writeObject(result);
                out.flush();
            }
        }
        catch (EOFException e)
        {
            // the client closed the connection
        }
        catch (Exception e)
        {
            if (!socket.isClosed())
            {
                System.out.println("[appserver] connection error: " + e);
            }
        }
        finally
        {
            closeQuietly(socket);
            synchronized (_sockets)
            {
                _sockets.remove(socket);
            }
        }
    }
}
