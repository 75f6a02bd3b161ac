/*
 * Stand-in server for the four servers that the MIDlet names in its JAD and that cannot be had
 * here: the registration and update server (OTA), the traffic server (TS, and each city's URL),
 * the travel-mode city list (TM) and the advert service (AD, a plain stand-in). It binds to
 * 127.0.0.1 and computes each reply from the request and the cities, lists, cameras and adverts
 * of one plain text file (stubs/standin-data.txt). Sending an SMS is only logged.
 *
 * Arguments: [port] [--data FILE] [--keys FILE] [--latest VERSION] [--sms]
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    /** A list or a camera of a city. */
    static final class Item {
        final String id;
        final String name;
        final Item parent;
        final List<Item> children = new ArrayList<>();

        Item(String id, String name, Item parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;
        }
    }

    static final class Advert {
        final int id;
        final String name;
        final String url;

        Advert(int id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }
    }

    /** City path to its items by id; each city's top list is Gtop. */
    private final Map<String, Map<String, Item>> cities = new LinkedHashMap<>();
    private final List<Advert> adverts = new ArrayList<>();
    private final File keysFile;
    private final Set<Integer> issuedKeys = new TreeSet<>();
    private final String latestVersion;
    private final boolean updateBySms;
    private final Random random = new Random();
    private final AtomicInteger nextUser = new AtomicInteger(1);
    private final AtomicInteger nextClip = new AtomicInteger(1);
    private final AtomicInteger nextAdvert = new AtomicInteger();
    private final List<String> log = new ArrayList<>();
    private HttpServer server;

    public StandInServer(File data, File keys, String latestVersion, boolean updateBySms)
            throws IOException {
        this.keysFile = keys;
        this.latestVersion = latestVersion;
        this.updateBySms = updateBySms;
        Map<String, Item> city = null;
        Item list = null;
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int space = line.indexOf(' ');
            String[] fields = line.substring(space + 1).split("\\|", -1);
            for (int i = 0; i < fields.length; i++)
                fields[i] = fields[i].trim();
            switch (line.substring(0, space)) {
            case "city":
                city = new LinkedHashMap<>();
                Item top = new Item("Gtop", fields[1], null);
                city.put(top.id, top);
                cities.put(fields[0], city);
                break;
            case "list":
                list = new Item(fields[0], fields[1], city.get("Gtop"));
                city.put(list.id, list);
                list.parent.children.add(list);
                break;
            case "camera":
                Item camera = new Item(fields[0], fields[1], list);
                city.put(camera.id, camera);
                list.children.add(camera);
                break;
            case "advert":
                adverts.add(new Advert(Integer.parseInt(fields[0]), fields[1], fields[2]));
                break;
            default:
                throw new IOException("Unknown line in " + data + ": " + line);
            }
        }
        if (keys.exists())
            for (String key : Files.readAllLines(keys.toPath()))
                if (!key.trim().isEmpty())
                    issuedKeys.add(Integer.valueOf(key.trim()));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        log("listening on 127.0.0.1:" + getPort());
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** What the server has logged: each request, each SMS and each click. */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    private synchronized void log(String line) {
        log.add(line);
        System.out.println("stand-in: " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            // The client appends its network gateway (";WapGateway...") to each URL.
            if (query != null && query.indexOf(';') >= 0)
                query = query.substring(0, query.indexOf(';'));
            else if (path.indexOf(';') >= 0)
                path = path.substring(0, path.indexOf(';'));
            Map<String, String> params = parse(query);
            log(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            byte[] reply;
            if (path.endsWith("/ota_handler.php")) {
                reply = register(params);
            } else if (path.endsWith("/update_handler.php")) {
                reply = update(params);
            } else if (path.startsWith("/ts/")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String form = new String(body, StandardCharsets.ISO_8859_1);
                log("POST body " + form);
                reply = traffic(path.substring(4), parse(form));
            } else if (path.equals("/cities")) {
                reply = cityList(exchange.getRequestHeaders().getFirst("Host"));
            } else if (path.startsWith("/ads/") && path.endsWith("/ads/next")) {
                reply = nextAdvert(params);
            } else if (path.startsWith("/ads/") && path.endsWith("/clicks")) {
                log("advert click: id " + params.get("id")
                        + (params.containsKey("cellphone") ? ", send details to " + params.get("cellphone") : ""));
                reply = new byte[0];
            } else {
                reply = null;
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        } catch (RuntimeException | IOException e) {
            log("error: " + e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null)
            return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
        }
        return params;
    }

    private boolean isIssued(String key) {
        try {
            synchronized (issuedKeys) {
                return issuedKeys.contains(Integer.valueOf(key));
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The registration: the install's key, 0 where the request is not a registration. */
    private byte[] register(Map<String, String> params) throws IOException {
        if (!"register".equals(params.get("action")) || !params.containsKey("did"))
            return littleEndian(0);
        String id = params.get("id");
        int key;
        if (id != null && isIssued(id)) {
            key = Integer.parseInt(id);
        } else {
            synchronized (issuedKeys) {
                do {
                    key = 1 + random.nextInt(Integer.MAX_VALUE - 1);
                } while (issuedKeys.contains(key));
                issuedKeys.add(key);
                Files.write(keysFile.toPath(), (key + "\n").getBytes(StandardCharsets.US_ASCII),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        log("registered key " + key + " (age " + params.get("a") + ", sex " + params.get("s")
                + ", zip " + params.get("z") + ")");
        return littleEndian(key);
    }

    private byte[] update(Map<String, String> params) throws IOException {
        String action = params.get("action");
        if ("download".equals(action)) {
            log("SMS to " + params.get("msisdn") + ": download the update for key " + params.get("key"));
            return new byte[0];
        }
        if (!"update_available".equals(action))
            return null;
        int result;
        if (!isIssued(params.get("key")))
            result = 4;
        else if (latestVersion.equals(params.get("version")))
            result = 1;
        else
            result = updateBySms ? 3 : 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(littleEndian(result));
        if (params.containsKey("w") && params.containsKey("h")) {
            byte[] splash = png(plain(Integer.parseInt(params.get("w")),
                    Integer.parseInt(params.get("h")), new Color(0x30, 0x30, 0x60)));
            out.write(littleEndian(splash.length));
            out.write(splash);
        }
        return out.toByteArray();
    }

    private byte[] traffic(String cityPath, Map<String, String> form) throws IOException {
        Map<String, Item> city = cities.get(cityPath);
        Item item = city == null ? null : city.get(form.get("to"));
        if (item == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (form.get("user") == null || form.get("user").isEmpty()) {
            out.write('U');
            string(out, "u" + nextUser.getAndIncrement());
        }
        if (!item.id.startsWith("C")) {
            out.write('G');
            string(out, item.id);
            string(out, item.name);
            string(out, item.parent == null ? item.id : item.parent.id);
            // The child the client comes back from is selected.
            int selection = 0;
            for (int i = 0; i < item.children.size(); i++)
                if (item.children.get(i).id.equals(form.get("browse")))
                    selection = i;
            out.write(selection);
            out.write(item.children.size());
            for (Item child : item.children) {
                string(out, child.id);
                string(out, child.name);
            }
        } else {
            List<Item> cameras = item.parent.children;
            for (int i = 0; i < cameras.size(); i++) {
                out.write('C');
                string(out, cameras.get(i).id);
                string(out, cameras.get(i).name);
                string(out, item.parent.id);
                string(out, i > 0 ? cameras.get(i - 1).id : "");
                string(out, i < cameras.size() - 1 ? cameras.get(i + 1).id : "");
            }
            int frames = Integer.parseInt(form.get("frames"));
            out.write('V');
            string(out, "clip" + nextClip.getAndIncrement());
            out.write(frames);
            byte[] clip = png(clip(item, frames, Integer.parseInt(form.get("width")),
                    Integer.parseInt(form.get("height"))));
            out.write(clip.length >> 16);
            out.write(clip.length >> 8);
            out.write(clip.length);
            out.write(clip);
        }
        return out.toByteArray();
    }

    /** A strip of frames: a mark that moves across each frame, and a hand that shows the second. */
    private static BufferedImage clip(Item camera, int frames, int width, int height) {
        BufferedImage image = new BufferedImage(width * frames, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 + (camera.id.hashCode() & 0x3f3f3f)));
        g.fillRect(0, 0, width * frames, height);
        double second = (System.currentTimeMillis() / 1000) % 60;
        for (int f = 0; f < frames; f++) {
            int x = f * width;
            g.setColor(Color.YELLOW);
            g.fillRect(x + (width - 10) * f / Math.max(1, frames - 1), height - 14, 10, 10);
            int cx = x + width / 2;
            int cy = height / 2;
            int r = Math.min(width, height) / 3;
            g.setColor(Color.WHITE);
            g.drawOval(cx - r, cy - r, 2 * r, 2 * r);
            double angle = 2 * Math.PI * second / 60;
            g.drawLine(cx, cy, cx + (int) (r * Math.sin(angle)), cy - (int) (r * Math.cos(angle)));
        }
        g.dispose();
        return image;
    }

    /** The travel-mode cities: "title;url;title;url", each URL served by this server. */
    private byte[] cityList(String host) throws IOException {
        if (host == null)
            host = "127.0.0.1:" + getPort();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Map<String, Item>> city : cities.entrySet()) {
            if (text.length() > 0)
                text.append(';');
            text.append(city.getValue().get("Gtop").name).append(';')
                    .append("http://").append(host).append("/ts/").append(city.getKey());
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(littleEndian(bytes.length));
        out.write(bytes);
        return out.toByteArray();
    }

    /** The adverts of the data file in turn, each a plain picture of the asked size. */
    private byte[] nextAdvert(Map<String, String> params) throws IOException {
        if (adverts.isEmpty())
            return littleEndian(0);
        Advert advert = adverts.get(nextAdvert.getAndIncrement() % adverts.size());
        byte[] name = advert.name.getBytes(StandardCharsets.ISO_8859_1);
        byte[] image = png(plain(Integer.parseInt(params.get("width")),
                Integer.parseInt(params.get("height")), new Color(0x20, 0x80 + advert.id % 0x80, 0x40)));
        byte[] url = advert.url.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(littleEndian(advert.id));
        out.write(littleEndian(1));
        out.write(littleEndian(name.length));
        out.write(name);
        out.write(littleEndian(image.length));
        out.write(image);
        out.write(littleEndian(url.length));
        out.write(url);
        log("advert " + advert.id + " sent");
        return out.toByteArray();
    }

    private static BufferedImage plain(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        return image;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void string(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] littleEndian(int value) {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    /** The latest version, read from the JAD's MIDlet-Version. */
    static String jadVersion(File jad) throws IOException {
        for (String line : Files.readAllLines(jad.toPath(), StandardCharsets.UTF_8))
            if (line.startsWith("MIDlet-Version:"))
                return line.substring(line.indexOf(':') + 1).trim();
        throw new IOException("No MIDlet-Version in " + jad);
    }

    public static void main(String[] args) throws IOException {
        int port = 8471;
        File data = new File("stubs/standin-data.txt");
        File keys = new File("stubs/issued-keys.txt");
        String latest = null;
        boolean sms = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data"))
                data = new File(args[++i]);
            else if (args[i].equals("--keys"))
                keys = new File(args[++i]);
            else if (args[i].equals("--latest"))
                latest = args[++i];
            else if (args[i].equals("--sms"))
                sms = true;
            else
                port = Integer.parseInt(args[i]);
        }
        if (latest == null)
            latest = jadVersion(new File("jalrelia.jad"));
        new StandInServer(data, keys, latest, sms).start(port);
    }
}
