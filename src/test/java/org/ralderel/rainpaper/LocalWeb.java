package org.ralderel.rainpaper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: a web server on this machine that answers for the hosts the code names. Every
 * http and https URL opened in this JVM goes to it as http://127.0.0.1:port/host/path, and it
 * serves what the test put there (404 otherwise).
 */
public final class LocalWeb {
    private static LocalWeb sInstance;

    private final Map<String, Object[]> mPages = new ConcurrentHashMap<>();
    public final Map<String, Integer> mHits = new ConcurrentHashMap<>();
    /** The last raw query string of each path. */
    public final Map<String, String> mQueries = new ConcurrentHashMap<>();

    private LocalWeb() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            mHits.merge(path, 1, Integer::sum);
            if (exchange.getRequestURI().getRawQuery() != null) {
                mQueries.put(path, exchange.getRequestURI().getRawQuery());
            }
            Object[] page = mPages.get(path);
            byte[] body = page == null ? new byte[0] : (byte[]) page[1];
            if (page != null) {
                exchange.getResponseHeaders().add("Content-Type", (String) page[0]);
            }
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(page == null ? 404 : 200, head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!head) {
                    out.write(body);
                }
            }
        });
        server.start();
        // Made before the factory is set, so it keeps the JDK's own http handler.
        URL local = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        return new URL(local, "/" + url.getHost() + url.getFile()).openConnection();
                    }
                });
    }

    public static synchronized LocalWeb get() throws IOException {
        if (sInstance == null) {
            sInstance = new LocalWeb();
        }
        return sInstance;
    }

    /** Serves body at "host/path" (no query). */
    public void serve(String hostAndPath, String contentType, byte[] body) {
        mPages.put("/" + hostAndPath, new Object[] {contentType, body});
    }

    public void remove(String hostAndPath) {
        mPages.remove("/" + hostAndPath);
    }

    public int hits(String hostAndPath) {
        return mHits.getOrDefault("/" + hostAndPath, 0);
    }
}
