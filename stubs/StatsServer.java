/*
 * A stand-in for the stats server, for trying the library on this machine: it listens on
 * 127.0.0.1, takes the JSON array of events POSTed to it, prints each event with a running count
 * and answers 200. Start it with: java stubs/StatsServer.java 8090
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StatsServer {

    private static int received = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            printEvents(body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("stats server listening on 127.0.0.1:" + port);
    }

    /**
     * Prints each top-level object of a JSON array, skipping braces inside strings.
     */
    private static synchronized void printEvents(String array) {
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                System.out.println("event #" + (++received) + ": " + array.substring(start, i + 1));
            }
        }
    }
}
