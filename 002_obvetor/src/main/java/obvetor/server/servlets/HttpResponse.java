package obvetor.server.servlets;

import obvetor.server.common.HttpStream;

/**
 * The response of a connection's HttpStream; init() readies it for each request in turn.
 */
public class HttpResponse extends Response {

    public void init(HttpStream stream) {
        this.stream = stream;
        writer = null;
        contentType = null;
        encoding = null;
        locale = null;
        including = 0;
    }
}
