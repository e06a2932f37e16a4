/*
 * Stand-in for the AAC decoder library's IcyURLStreamHandler (no registry serves that library):
 * an icy:// URL is opened by the JDK's HTTP handler for the same host, port and path.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
    }
}
