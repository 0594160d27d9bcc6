// Stand-in for the benchmark results server (upload.php, results.php), which cannot be had here.
// Start it with: java stubs/ResultsServer.java PORT. The app reaches it unchanged when its JVM has
// http.proxyHost=127.0.0.1 and http.proxyPort=PORT: each request then names the full URL, so the
// paths are served whatever the host.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the posted results in one in-memory list that both handlers share under the list's own
 * lock, so they are lost when the process ends. results.php sorts that list by the parsed time on
 * each request and renders it as an HTML table.
 */
public class ResultsServer
{
    private static final List<Map<String, String>> results = new ArrayList<>();

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/upload.php", ResultsServer::upload);
        server.createContext("/results.php", ResultsServer::results);
        server.start();
    }

    /** Stores the form fields system, device and time (seconds) of one posted result. */
    private static void upload(HttpExchange exchange) throws IOException
    {
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            respond(exchange, 405, "text/plain", "POST system, device and time\n");
            return;
        }
        Map<String, String> result = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&"))
        {
            String[] pair = field.split("=", 2);
            if (pair.length == 2)
                result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        if (!result.containsKey("system") || !result.containsKey("device") || !isNumber(result.get("time")))
        {
            respond(exchange, 400, "text/plain", "POST system, device and time\n");
            return;
        }
        synchronized (results)
        {
            results.add(result);
        }
        respond(exchange, 200, "text/plain", "OK\n");
    }

    private static boolean isNumber(String text)
    {
        try
        {
            Float.parseFloat(text);
            return true;
        }
        catch (NullPointerException | NumberFormatException e)
        {
            return false;
        }
    }

    /** Lists every stored result, fastest first. */
    private static void results(HttpExchange exchange) throws IOException
    {
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Benchmark results</title></head><body>\n"
                + "<table>\n<tr><th>System</th><th>Device</th><th>Time (s)</th></tr>\n");
        synchronized (results)
        {
            results.sort(Comparator.comparingDouble(result -> Float.parseFloat(result.get("time"))));
            for (Map<String, String> result : results)
                page.append("<tr><td>").append(escape(result.get("system"))).append("</td><td>")
                        .append(escape(result.get("device"))).append("</td><td>")
                        .append(escape(result.get("time"))).append("</td></tr>\n");
        }
        respond(exchange, 200, "text/html; charset=utf-8", page.append("</table>\n</body></html>\n").toString());
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void respond(HttpExchange exchange, int status, String type, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
