package obvetor.server;

import obvetor.dsap.Server;

import java.io.InputStream;
import java.io.OutputStream;

/** A DSAP service for the tests: user "u" with password "p", echoes one line upper-cased. */
public class EchoDsapService implements Server {

    public boolean authCheck(String user, String password) {
        return "u".equals(user) && "p".equals(password);
    }

    public void onConnect(String params, InputStream in, OutputStream out) throws Exception {
        StringBuilder sb = new StringBuilder(params == null ? "" : params + ":");
        int c;
        while ((c = in.read()) != -1 && c != '\n') sb.append((char) c);
        out.write((sb.toString().toUpperCase() + "\n").getBytes());
        out.flush();
    }
}
