/*
 * Stand-in internet radio station (the app's real stations are outside servers): a small HTTP server
 * on this machine that streams an endless tone as 16-bit mono PCM at 8 kHz, at its playing rate,
 * with icy-name, icy-genre and icy-url headers and, when the request asks for metadata
 * (Icy-MetaData: 1), an icy-metaint block every second, the first carrying the StreamTitle.
 */
package radiostanica;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class StanicaServer {

    public static final String NAZIV = "Stand-in Bachata Station";
    public static final String NASLOV = "Stand-in Song";
    private static final int METAINT = 16000;
    private static final int CHUNK = 1600;
    private static HttpServer server;

    /** Starts the station on localhost at this port, once. */
    public static synchronized void pokreni(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StanicaServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", StanicaServer::emituj);
        server.start();
    }

    private static void emituj(HttpExchange exchange) throws IOException {
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().add("Content-Type", "audio/L16;rate=8000;channels=1");
        exchange.getResponseHeaders().add("icy-name", NAZIV);
        exchange.getResponseHeaders().add("icy-genre", "Bachata");
        exchange.getResponseHeaders().add("icy-url", "http://localhost:" + server.getAddress().getPort() + "/");
        if (metadata) exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        byte[] ton = new byte[CHUNK];
        for (int i = 0; i < CHUNK / 2; i++) {
            short uzorak = (short) (8000 * Math.sin(2 * Math.PI * i / 20));
            ton[2 * i] = (byte) uzorak;
            ton[2 * i + 1] = (byte) (uzorak >> 8);
        }
        byte[] blok = ("StreamTitle='" + NASLOV + "';").getBytes(StandardCharsets.UTF_8);
        byte[] prviBlok = new byte[1 + (blok.length + 15) / 16 * 16];
        prviBlok[0] = (byte) ((prviBlok.length - 1) / 16);
        System.arraycopy(blok, 0, prviBlok, 1, blok.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (long poslato = CHUNK; ; poslato += CHUNK) {
                out.write(ton);
                if (metadata && poslato % METAINT == 0) out.write(poslato == METAINT ? prviBlok : new byte[1]);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            exchange.close();
        }
    }
}
