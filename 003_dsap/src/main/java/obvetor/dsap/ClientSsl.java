package obvetor.dsap;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class implements the client that access streams on
 * a remote server using SSL.
 * This class uses the JDK's own SSL classes.
 */
public class ClientSsl extends Client {

    /**
     * Static, so the SSL contexts are set up once per loaded class rather than once per instance.
     */
    static boolean sslInitialized = false;

    /**
     * Runs from the Client constructors, so it relies only on static state.
     */
    protected synchronized void initialize() {
        if (sslInitialized)
            return;
        sslInitialized = true;

        // Create/initialize the SSLContext with default settings
        SSLContext ctx = null;
        // Contexts use the default key and trust managers. Failures are only printed, so
        // construction still succeeds.
        try {
            // TLS
            ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);

            // SSL also
            ctx = SSLContext.getInstance("SSL");
            ctx.init(null, null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when the host string given to connect(String, String) has no parsable port.
     */
    protected int getDefaultPort() {
        return 443;
    }

    /**
     * Establish connection with remote DSAP server.
     * This method updates input and output stream that
     * can be used to communicate with server.
     * @param host Hostname for DSAP connection
     * @param port port for DSAP connection
     * @param target Stream name
     */
    public void connect(String host, int port, String target) throws IOException {
        try {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
            verifyHost(socket);
            // The handshake completes before the CONNECT request is written, so TLS failures
            // surface here rather than as a DSAP error; close() releases the socket then.
            sock = socket;
            socket.startHandshake();

            protocol(socket, target);
        } catch (ConnectException e) {
            throw new IOException("Could not connect to " + host + ":" + port);
        }
    }

    /**
     * Establish connection with remote DSAP server.
     * This method updates input and output stream that
     * can be used to communicate with server.
     * @param host Host for DSAP connection
     * @param port port for DSAP connection
     * @param target Stream name
     */
    public void connect(InetAddress host, int port, String target) throws IOException {
        try {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
            verifyHost(socket);
            sock = socket;
            socket.startHandshake();

            protocol(socket, target);
        } catch (ConnectException e) {
            throw new IOException("Could not connect to " + host.getHostAddress() + ":" + port);
        }
    }

    /**
     * The handshake checks that the server's certificate names the host connected to.
     */
    static void verifyHost(SSLSocket socket) {
        SSLParameters params = socket.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(params);
    }
}
