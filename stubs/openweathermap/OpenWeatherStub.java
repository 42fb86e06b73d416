/*
 * Serves the weather and forecast paths over HTTPS on loopback port 443, answering from a places
 * file read once at start.
 */
package openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the OpenWeatherMap API, which can't be reached here: an HTTPS server on 127.0.0.1:443
 * that answers GET /data/2.5/weather and /data/2.5/forecast, by zip=ZIP,COUNTRY or by the place
 * nearest to lat/lon, from a data file of places, a line a place:
 * name,zip,country,lat,lon,current condition id,ids of the following 3-hour blocks.
 */
public class OpenWeatherStub {

    public static void start(String placesFile) throws Exception {
        List<String[]> places = Files.readAllLines(Paths.get(placesFile)).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.trim().split("\\s*,\\s*")).collect(Collectors.toList());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, places, false));
        server.createContext("/data/2.5/forecast", exchange -> answer(exchange, places, true));
        server.start();
    }

    private static void answer(HttpExchange exchange, List<String[]> places, boolean forecast) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&"))
            query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
        String[] place = query.containsKey("zip") ? places.stream()
                .filter(p -> query.get("zip").equalsIgnoreCase(p[1] + "," + p[2])).findFirst().orElse(null)
                : places.stream().min(Comparator.comparingDouble(p -> distance(p, query))).orElse(null);
        // Any APPID value is accepted here, while OpenWeatherMap answers 401 to an invalid key.
        if (!query.containsKey("APPID"))
            send(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key\"}");
        else if (place == null)
            send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
        else if (!forecast)
            send(exchange, 200, "{\"name\":\"" + place[0] + "\",\"weather\":[{\"id\":" + place[5] + "}]}");
        else {
            // a block per listed id, from the next 3-hour boundary of the current UTC time on
            LocalDateTime hour = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
            LocalDateTime time = hour.minusHours(hour.getHour() % 3);
            DateTimeFormatter dtTxt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            StringBuilder list = new StringBuilder();
            for (int i = 6; i < place.length; i++)
                list.append(i > 6 ? "," : "").append("{\"dt_txt\":\"")
                        .append(dtTxt.format(time = time.plusHours(3)))
                        .append("\",\"weather\":[{\"id\":").append(place[i]).append("}]}");
            // This forecast has one block per id on the place's line, and each block carries only
            // dt_txt and ids, whereas OpenWeatherMap's 3-hour forecast has up to 40 blocks with
            // many more fields.
            send(exchange, 200, "{\"city\":{\"name\":\"" + place[0] + "\"},\"list\":[" + list + "]}");
        }
    }

    private static double distance(String[] place, Map<String, String> query) {
        return Math.hypot(Double.parseDouble(place[3]) - Double.parseDouble(query.getOrDefault("lat", "0")),
                Double.parseDouble(place[4]) - Double.parseDouble(query.getOrDefault("lon", "0")));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
