// A stand-in for the document conversion server, which renders documents and can't be had here.
// It converts plain-text documents only: UTF-8, pages separated by form-feed characters.
// Run: java stubs/ConversionServer.java [port]   (default port 8081)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ConversionServer {
    static final int WIDTH = 612, HEIGHT = 792, LINE = 14;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8081), 0);
        server.createContext("/", ConversionServer::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        if (!path.matches("/convert2(png|svg|swf)")) {
            answer(exchange, 404, "Unknown path: " + path);
            return;
        }
        Path source = Path.of(query.getOrDefault("source", ""));
        if (!Files.isRegularFile(source)) {
            answer(exchange, 404, "No such source: " + source);
            return;
        }
        String[] pages = Files.readString(source).split("\f", -1);
        String[] range = query.getOrDefault("pages", "1").split("-");
        int first = Integer.parseInt(range[0]), last = Integer.parseInt(range[range.length - 1]);
        if (first < 1 || last < first || last > pages.length) {
            answer(exchange, 404, "Pages " + first + "-" + last + " out of range 1-" + pages.length);
            return;
        }
        File target = new File(query.getOrDefault("target", ""));
        target.getAbsoluteFile().getParentFile().mkdirs();
        String[] lines = pages[first - 1].split("\r?\n");
        if (path.equals("/convert2png")) {
            writePng(lines, target);
        } else if (path.equals("/convert2svg")) {
            writeSvg(lines, target);
        } else {
            StringBuilder json = new StringBuilder("{\"pages\":[");
            for (int page = first; page <= last; page++) {
                json.append(page > first ? "," : "").append("{\"number\":").append(page - 1)
                    .append(",\"text\":\"").append(escapeJson(pages[page - 1])).append("\"}");
            }
            Files.writeString(target.toPath(), json.append("]}").toString());
        }
        answer(exchange, 200, "{\"converting\":0}");
    }

    static void writePng(String[] lines, File target) throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(lines[i], 36, 48 + i * LINE);
        }
        graphics.dispose();
        javax.imageio.ImageIO.write(image, "png", target);
    }

    static void writeSvg(String[] lines, File target) throws IOException {
        StringBuilder svg = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + WIDTH + "\" height=\"" + HEIGHT + "\">"
            + "<rect width=\"100%\" height=\"100%\" fill=\"white\"/>");
        for (int i = 0; i < lines.length; i++) {
            String text = lines[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            svg.append("<text x=\"36\" y=\"").append(48 + i * LINE).append("\" font-family=\"monospace\" font-size=\"12\">")
                .append(text).append("</text>");
        }
        Files.writeString(target.toPath(), svg.append("</svg>").toString());
    }

    static String escapeJson(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                escaped.append('\\').append(c);
            } else if (c < 0x20) {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
