/*
 * Stand-in for the weather server that the widget reads; not the real service. It serves a JSON
 * file of the real answer's form on this machine only (127.0.0.1).
 *
 *   java stubs/weatherserver/WeatherServer.java 18080 stubs/weatherserver/weather.json
 *
 * GET /weather answers the file, read anew on each request; any other request, or a missing file,
 * gets 404.
 */
package weatherserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WeatherServer {
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 404;
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            if ("GET".equals(exchange.getRequestMethod()) && "/weather".equals(exchange.getRequestURI().getPath())
                    && Files.isRegularFile(data)) {
                status = 200;
                body = Files.readAllBytes(data);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("weather server stand-in on http://127.0.0.1:" + args[0] + "/weather");
    }
}
