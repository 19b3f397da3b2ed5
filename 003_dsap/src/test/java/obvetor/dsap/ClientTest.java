/*
 * Each test binds a ServerSocket to an ephemeral loopback port with a backlog of 1 and starts a
 * Responder that serves that socket's single connection. The Client, or ClientSsl for the TLS
 * test, connects to it. The tests then check either the request head the Responder recorded, the
 * data echoed back, or the exact IOException message on a refusal. cerrar closes the client and
 * the current server after each test.
 */
package obvetor.dsap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocketFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client against a small responder on a loopback port: it reads the request head, answers
 * with the given reply and then echoes the data until the client closes.
 */
public class ClientTest {

    /**
     * A responder on its own thread, for one connection.
     */
    static class Responder extends Thread {
        /**
         * Owned by the test, which closes it; a Responder still blocked in accept then ends with
         * an IOException that is ignored.
         */
        final ServerSocket server;
        final String reply;
        /**
         * Written on the responder thread and read by the test thread after join; it stays "" if
         * no head arrived.
         */
        volatile String head = "";

        Responder(ServerSocket server, String reply) {
            this.server = server;
            this.reply = reply;
            // A daemon, so a responder stuck in accept or read cannot keep the JVM alive.
            setDaemon(true);
            start();
        }

        public void run() {
            try (Socket s = server.accept()) {
                // With a 5 s read timeout, a client that goes silent ends the thread through the
                // ignored IOException.
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                int c;
                // The end check comes before each one-byte read, so reading stops right after the
                // blank line and no data bytes are taken into the head; end of stream also stops
                // it.
                while (!b.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0)
                    b.write(c);
                head = b.toString();
                out.write(reply.getBytes());
                out.flush();
                byte[] buf = new byte[256];
                int n;
                // read returns -1 once the client closes, which ends the echo.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    out.flush();
                }
            } catch (IOException e) {
            }
        }

        /**
         * Waits for the responder to end and returns the request head it read.
         */
        String head() throws Exception {
            // Waits at most 5 s; head was set before the reply, so it is already filled even if
            // the thread is still echoing.
            join(5000);
            return head;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ServerSocket server;
    Client client;

    @After
    public void cerrar() throws Exception {
        if (client != null)
            client.close();
        server.close();
    }

    Responder responder(String reply) throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back with getLocalPort.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        return new Responder(server, reply);
    }

    /**
     * Sends five bytes and loops until five come back, since one read may return fewer.
     */
    static void echo(Client client) throws IOException {
        client.getOutputStream().write("hola\n".getBytes());
        client.getOutputStream().flush();
        byte[] buf = new byte[5];
        int n = 0;
        while (n < 5)
            n += client.getInputStream().read(buf, n, 5 - n);
        assertEquals("hola\n", new String(buf));
    }

    @Test
    public void success() throws Exception {
        Responder r = responder("_1\r\n");
        client = new Client();
        // Host and port given as one "host:port" string.
        client.connect("127.0.0.1:" + server.getLocalPort(), "feed");
        echo(client);
        client.close();
        assertEquals("CONNECT feed DSAP/1.0\r\n\r\n", r.head());
    }

    @Test
    public void credentialsAndBlanks() throws Exception {
        Responder r = responder("_1\r\n");
        client = new Client("u", "p");
        client.connect(InetAddress.getLoopbackAddress(), server.getLocalPort(), "my feed?a b");
        client.close();
        // Blanks in the feed name become '+' while '?' stays; "u:p" in Base64 is "dTpw".
        assertEquals("CONNECT my+feed?a+b DSAP/1.0\r\nAuthorization: Basic dTpw\r\n\r\n", r.head());
    }

    /**
     * Passes only when connect throws an IOException carrying exactly message.
     */
    static void failure(Client client, String host, String message) {
        try {
            client.connect(host, "feed");
            fail("connected");
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void refusals() throws Exception {
        // A "_3" reply followed by a reason line yields a message that ends with that reason.
        responder("_3\r\n1003 Access denied\r\n");
        client = new Client();
        failure(client, "127.0.0.1:" + server.getLocalPort(), "Connection failed, reason is: 1003 Access denied");
        client.close();
        server.close();
        // An HTTP status line instead of a DSAP reply.
        responder("HTTP/1.0 400 Bad Request\r\n\r\n");
        failure(client, "127.0.0.1:" + server.getLocalPort(), "Server does not support DSAP protocol");
        client.close();
        // The port is saved before closing, so the last attempt goes to a port with no listener.
        int port = server.getLocalPort();
        server.close();
        failure(client, "127.0.0.1:" + port, "Could not connect to 127.0.0.1:" + port);
    }

    /**
     * ClientSsl behind TLS, with a self-signed certificate that keytool makes for the test. Both
     * sides take it from the javax.net.ssl system properties, which must be set before the first
     * use of the default SSL factories.
     */
    @Test
    public void ssl() throws Exception {
        // keytool from the running JDK makes a self-signed key for CN=localhost; the same file
        // serves as key store and trust store, so the client trusts the server's certificate.
        String ks = new File(tmp.getRoot(), "ks.p12").getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "dsap", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks, "-storepass", "secret",
                "-keypass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        System.setProperty("javax.net.ssl.keyStore", ks);
        System.setProperty("javax.net.ssl.keyStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStore", ks);
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        server = SSLServerSocketFactory.getDefault().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Responder(server, "_1\r\n");
        client = new ClientSsl();
        // the certificate names localhost, not the address
        try {
            client.connect("127.0.0.1:" + server.getLocalPort(), "feed");
            fail("connected");
        } catch (SSLHandshakeException e) {
        }
        // Each Responder serves one connection, so the second attempt needs a new server and
        // responder.
        client.close();
        server.close();
        server = SSLServerSocketFactory.getDefault().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Responder r = new Responder(server, "_1\r\n");
        // localhost matches the certificate's name, so this handshake succeeds and the echo passes
        // through TLS.
        client.connect("localhost:" + server.getLocalPort(), "feed");
        echo(client);
        client.close();
        assertEquals("CONNECT feed DSAP/1.0\r\n\r\n", r.head());
    }
}
