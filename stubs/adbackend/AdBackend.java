package adbackend;

// Stand-in for the ad backend, an ad service that can't be had here: a small HTTP server on 127.0.0.1.
// GET serves the files of one folder (the config and the creatives it links to), and /geoip answers
// the country look-up with the country it was started with. Each POST (initEvent, getCountry, the
// tracking hit on app_link) is printed and kept, with its form field "data"; getCountry answers with
// that same country.
// Run: java -cp target/classes adbackend.AdBackend [port] [folder] [country]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdBackend implements HttpHandler {
    public final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final File folder;
    private final String country;

    public AdBackend(int port, File folder, String country) throws IOException {
        this.folder = folder.getCanonicalFile();
        this.country = country;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer = new byte[0];
        int code = 200;
        if (exchange.getRequestMethod().equals("POST")) {
            String data = "";
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                if (field.startsWith("data=")) data = URLDecoder.decode(field.substring(5), "UTF-8");
            }
            System.out.println("AdBackend POST " + path + " " + data);
            posts.add(path + " " + data);
            answer = (path.endsWith("/getCountry") ? "{\"dataReturn\":\"" + country + "\"}" : "{}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/geoip")) {
            answer = ("{\"countryCode\":\"" + country.toUpperCase() + "\"}").getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(folder.getPath())) {
                answer = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
            }
        }
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/ads");
        new AdBackend(port, folder, args.length > 2 ? args[2] : "us");
        System.out.println("AdBackend on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
