package java.net;

import java.io.IOException;

/**
 * The JDK's http protocol handler made reachable from outside java.base, so that the agent's
 * handler can extend it.
 */
public class MIHttpHandler extends sun.net.www.protocol.http.Handler {

    public MIHttpHandler() {
        super();
    }

    public MIHttpHandler(String proxy, int port) {
        super(proxy, port);
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return super.openConnection(u);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return super.openConnection(u, p);
    }
}
