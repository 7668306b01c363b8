/*
 * Stand-in for the registration, login and weather servers that the MIDlets call,
 * which can't be had. It keeps its users in memory while it runs.
 * Start it with: java stubs/StubServer.java [port]   (default port 8765, as in WorldWeather.jad)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class StubServer {

    /** Locations (spaces removed) that the weather server has a picture for; the others get a line of text. */
    static final List<String> PICTURES = List.of("Adelaide", "AliceSprings", "Brisbane", "Canberra",
            "Darwin", "Hobart", "Melbourne", "Perth", "Sydney");

    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    static final Map<String, String> mobiles = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register", exchange -> reply(exchange, "text/plain", register(form(exchange))));
        server.createContext("/login", exchange -> {
            Map<String, String> form = form(exchange);
            String password = passwords.get(String.valueOf(form.get("username")));
            reply(exchange, "text/plain", String.valueOf(password != null && password.equals(form.get("password"))).getBytes());
        });
        server.createContext("/weather", exchange -> {
            String location = String.valueOf(form(exchange).get("location"));
            if (PICTURES.contains(location)) {
                reply(exchange, "image/png", picture(location));
            } else {
                reply(exchange, "text/plain", ("No weather picture for " + location + " today.").getBytes());
            }
        });
        server.start();
        System.out.println("StubServer listening on http://localhost:" + port);
    }

    static synchronized byte[] register(Map<String, String> form) {
        String username = form.get("username");
        String mobile = form.get("mobileNumber");
        if (passwords.containsKey(username)) {
            return "userExists".getBytes();
        }
        if (mobiles.containsKey(mobile)) {
            return "numberExists".getBytes();
        }
        String password = Integer.toString(100000 + random.nextInt(900000), 36);
        passwords.put(username, password);
        mobiles.put(mobile, username);
        return password.getBytes();
    }

    /** A picture larger than the phone screen, coloured and labelled from the location's name. */
    static byte[] picture(String location) throws IOException {
        BufferedImage image = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(location.hashCode() & 0x7F7F7F));
        g.fillRect(0, 0, 480, 640);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        for (int y = 40; y < 640; y += 80) {
            g.drawString(location, 20, y);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The URL-encoded form of the request body, or of its query. */
    static Map<String, String> form(HttpExchange exchange) throws IOException {
        String data = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (data.isEmpty() && exchange.getRequestURI().getRawQuery() != null) {
            data = exchange.getRequestURI().getRawQuery();
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : data.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
