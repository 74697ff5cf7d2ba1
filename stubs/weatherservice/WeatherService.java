/*
 * Stand-in for the weather service at api.openweathermap.org, which can't be reached from here.
 * It answers the three requests the app sends (current weather by city name or by latitude and
 * longitude, and the forecast by city name) from the cities in cities.txt beside this file.
 * start() serves it on 127.0.0.1 and points the JVM's http.proxyHost and http.proxyPort settings
 * at it, so the app's own URLs reach it.
 */
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherService {

    private static final long SLOT_SECONDS = 3 * 60 * 60;
    private static final DateTimeFormatter DT_TXT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final List<String[]> mCities = new ArrayList<>();
    private HttpServer mServer;

    public static WeatherService start() throws IOException {
        WeatherService service = new WeatherService();
        for (String line : Files.readAllLines(Paths.get("stubs/weatherservice/cities.txt"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                service.mCities.add(line.split(";"));
            }
        }
        service.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.mServer.createContext("/data/2.5/weather", exchange -> service.answer(exchange, false));
        service.mServer.createContext("/data/2.5/forecast", exchange -> service.answer(exchange, true));
        service.mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.mServer.getAddress().getPort()));
        return service;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange, boolean forecast) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        // Only q, lat, lon and units are read, and an appid key is never checked, whereas the real
        // service answers 401 without a valid key.
        boolean imperial = "imperial".equals(query.get("units"));
        String[] city = null;
        int status = 404;
        String body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
        try {
            // The whole name is compared, ignoring case, so "London,uk" finds nothing here; the
            // real service also accepts a country code after a comma.
            city = query.containsKey("q") ? find(query.get("q").trim())
                    : nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
        } catch (NullPointerException | NumberFormatException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}";
        }
        if (city != null) {
            status = 200;
            body = forecast ? forecast(city, imperial) : current(city, imperial);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] find(String name) {
        for (String[] city : mCities) {
            if (city[0].equalsIgnoreCase(name)) {
                return city;
            }
        }
        return null;
    }

    private String[] nearest(double latitude, double longitude) {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] city : mCities) {
            double north = Double.parseDouble(city[1]) - latitude;
            double east = (Double.parseDouble(city[2]) - longitude) * Math.cos(Math.toRadians(latitude));
            double distance = north * north + east * east;
            if (distance < best) {
                best = distance;
                nearest = city;
            }
        }
        return nearest;
    }

    private String current(String[] city, boolean imperial) {
        String[] today = city[9].split(",");
        LocalDate date = LocalDate.now(ZoneOffset.UTC);
        return String.format(Locale.ROOT, "{\"name\":\"%s\",\"weather\":[{\"description\":\"%s\"}],"
                        + "\"main\":{\"temp\":%s,\"humidity\":%s,\"temp_min\":%s,\"temp_max\":%s},"
                        + "\"wind\":{\"speed\":%.2f},\"sys\":{\"sunrise\":%d,\"sunset\":%d}}",
                city[0], city[6], temperature(Double.parseDouble(city[3]), imperial), city[4],
                temperature(Double.parseDouble(today[0]), imperial), temperature(Double.parseDouble(today[1]), imperial),
                Double.parseDouble(city[5]) * (imperial ? 2.23694 : 1),
                date.atTime(LocalTime.parse(city[7])).toEpochSecond(ZoneOffset.UTC),
                date.atTime(LocalTime.parse(city[8])).toEpochSecond(ZoneOffset.UTC));
    }

    /**
     * Forty entries on the 3-hour UTC grid from the next slot after now. Each follows its day's low
     * at 03:00 and its high at 15:00, in a straight line between them.
     */
    private String forecast(String[] city, boolean imperial) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        long first = (System.currentTimeMillis() / 1000 / SLOT_SECONDS + 1) * SLOT_SECONDS;
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            LocalDateTime time = LocalDateTime.ofEpochSecond(first + i * SLOT_SECONDS, 0, ZoneOffset.UTC);
            String[] day = city[9 + (int) ChronoUnit.DAYS.between(today, time.toLocalDate())].split(",");
            double low = Double.parseDouble(day[0]);
            double high = Double.parseDouble(day[1]);
            int hoursFromAfternoon = Math.abs(time.getHour() - 15);
            double share = 1 - Math.min(hoursFromAfternoon, 24 - hoursFromAfternoon) / 12.0;
            String temperature = temperature(low + (high - low) * share, imperial);
            // Each entry's temp_min and temp_max equal its temp here, while the real forecast
            // gives each entry its own min and max, which can differ from temp.
            list.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"dt\":%d,\"main\":{\"temp\":%s,\"temp_min\":%s,\"temp_max\":%s},"
                            + "\"weather\":[{\"description\":\"%s\"}],\"dt_txt\":\"%s\"}",
                    first + i * SLOT_SECONDS, temperature, temperature, temperature, day[2], DT_TXT.format(time)));
        }
        return "{\"cod\":\"200\",\"cnt\":40,\"list\":[" + list + "],\"city\":{\"name\":\"" + city[0] + "\"}}";
    }

    private static String temperature(double celsius, boolean imperial) {
        return String.format(Locale.ROOT, "%.2f", imperial ? celsius * 9 / 5 + 32 : celsius);
    }
}
