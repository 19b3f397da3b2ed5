package obvetor.dsap;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.After;
import org.junit.Test;

/**
 * ClientSsl against the responder of ClientTest behind TLS, with a self-signed certificate that
 * keytool makes for the test. Both sides take it from the javax.net.ssl system properties, which
 * must be set before the first use of the default SSL factories.
 */
public class ClientSslTest {
    File dir;
    ServerSocket server;
    Client client;

    @After
    public void cerrar() throws Exception {
        if (client != null)
            client.close();
        if (server != null)
            server.close();
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    @Test
    public void ssl() throws Exception {
        dir = Files.createTempDirectory("dsap").toFile();
        String ks = new File(dir, "ks.p12").getPath();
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
        ClientTest.Responder r = new ClientTest.Responder(server, "_1\r\n");
        client = new ClientSsl();
        client.connect("127.0.0.1:" + server.getLocalPort(), "feed");
        ClientTest.echo(client);
        client.close();
        assertEquals("CONNECT feed DSAP/1.0\r\n\r\n", r.head());
    }
}
