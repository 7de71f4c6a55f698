/*
 * Part of the release server stand-in: a URLStreamHandlerProvider on the test class path that
 * routes the JVM's https requests for the release hosts to ReleaseServer on this machine's
 * loopback. Any other https request, and any while the stand-in is not running, fails: no request
 * leaves the machine.
 */
package com.bralato.game.stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.util.Arrays;
import java.util.List;

public class HttpsRoute extends URLStreamHandlerProvider {
    private static final List<String> HOSTS = Arrays.asList("api.github.com", "github.com");

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equals("https")) return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                String at = System.getProperty(ReleaseServer.PROPERTY);
                if (at == null || !HOSTS.contains(u.getHost()))
                    throw new IOException("no network here: " + u);
                return new URL("http://" + at + "/" + u.getHost() + u.getFile()).openConnection();
            }
        };
    }
}
