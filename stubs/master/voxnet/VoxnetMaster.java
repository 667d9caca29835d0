package voxnet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A stand-in for the Voxnet master, the multi-room audio server that the app remote-controls.
 * The real master can't be had here, so this small server plays its part for manual tries and
 * for tests. It is not the real thing: it knows only what the app's own code shows of the
 * protocol, and holds a small made-up house (two users, three rooms, a short queue, a browser).
 *
 * TCP 11224: one UTF-8 line per message both ways. The app sends action strings; this answers
 * with {"window":"N","opcode":"...",...} lines, every value quoted, each under 2000 bytes.
 * UDP 11224: answers FOXNET:DISCOVER:REQUEST with FOXNET:DISCOVER:ANSWER:address to the sender.
 * HTTP 11225: GET /name.png gives a plain 64x64 PNG in a colour derived from the name.
 *
 * Run alone: java stubs/master/voxnet/VoxnetMaster.java [address], default 127.0.0.1.
 */
public class VoxnetMaster {

    public static final int PORT = 11224;
    public static final int HTTP_PORT = 11225;
    private static final int MAX_LINE = 2000;
    private static final int MAX_TEXT = 200;

    private final String address;
    private final String baseUrl;

    private volatile boolean running;
    private ServerSocket server;
    private DatagramSocket udp;
    private HttpServer http;
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger connections = new AtomicInteger();
    private final List<String> received = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** One list row: its opcode and name/value pairs (item_id is added when it is sent). */
    private record Row(String opcode, String... fields) {}

    private record Track(String title, String artist, String album, String service, String quality) {}

    private static final class Room {
        final String name;
        boolean on = true, muted, grouped;
        int volume = 30, bass, treble;

        Room(String name, boolean grouped) {
            this.name = name;
            this.grouped = grouped;
        }
    }

    private static final class Event {
        final String text;
        String time, mode;
        char[] days;
        int volume;

        Event(String text, String time, String days, String mode, int volume) {
            this.text = text;
            this.time = time;
            this.days = days.toCharArray();
            this.mode = mode;
            this.volume = volume;
        }
    }

    private static final List<Track> TRACKS = List.of(
            new Track("Blue Morning", "Anna Sky", "Coastline", "tidal", "FLAC 44.1 kHz"),
            new Track("Night Train", "The Rails", "Stations", "deezer", "FLAC 44.1 kHz"),
            new Track("Paper Moon", "Lumen", "Paper", "spotify", "Ogg Vorbis 320 kbit/s"),
            new Track("Open Window", "Kite Club", "Summer", "airplay", "ALAC 44.1 kHz"),
            new Track("Quiet Hours", "Low Tide", "Harbour", "", "MP3 320 kbit/s"));

    // The state. Every change happens under this object's lock, and the changed windows are sent.
    private final List<String> users = List.of("Anna", "Ben");
    private final List<Room> rooms = List.of(new Room("Kitchen", true), new Room("Living room", true),
            new Room("Office", false));
    private int user = 0, room = 0, track = 0;
    private boolean paused, repeat, shuffle;
    private final Map<String, Event> events = new LinkedHashMap<>();
    private String folder = "home";
    private int actionTaps, buttonPresses, popupsOpened, sliderPos = 50, choice = 1, rockerValue = 10;
    private boolean starred;
    private String editText = "Edit me", loginUser = "guest", loginPassword = "";
    private String passwordCaption = "Enter a password";

    public VoxnetMaster(String address) {
        this.address = address;
        this.baseUrl = "http://" + address + ":" + HTTP_PORT + "/";
        events.put("timer:1:", new Event("Alarm 1", "07:30", "0111110", "on", 30));
        events.put("timer:2:", new Event("Alarm 2", "09:00", "1000001", "off", 20));
        events.put("browse:event:", new Event("Event", "12:00", "0000000", "off", 50));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        VoxnetMaster master = new VoxnetMaster(args.length > 0 ? args[0] : "127.0.0.1");
        master.start();
        System.out.println("Voxnet master stand-in on " + master.address + ": TCP and UDP " + PORT
                + ", images " + master.baseUrl);
        Runtime.getRuntime().addShutdownHook(new Thread(master::stop));
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- public API

    /** Binds TCP and UDP 11224 and the image server on 11225, all on the given address. */
    public void start() throws IOException {
        InetAddress addr = InetAddress.getByName(address);
        running = true;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(addr, PORT));
            udp = new DatagramSocket(new InetSocketAddress(udpAddress(addr), PORT));
            http = HttpServer.create(new InetSocketAddress(addr, HTTP_PORT), 0);
            http.createContext("/", this::serveImage);
            http.start();
        } catch (IOException e) {
            stop();
            throw e;
        }
        startThread("voxnet-accept", this::acceptLoop);
        startThread("voxnet-udp", this::udpLoop);
    }

    /** Closes every socket and waits for the threads, so that a new instance can start at once. */
    public void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        if (udp != null) udp.close();
        if (http != null) http.stop(0);
        clients.forEach(Client::close);
        try {
            for (Thread t : threads) t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Every line received from any client so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    /** Waits until exactly this line has been received (now or before); false on timeout. */
    public boolean awaitReceived(String line, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (!received.contains(line)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                received.wait(left);
            }
            return true;
        }
    }

    /** Sends a raw line, as it is, to every connected client. */
    public void send(String line) {
        broadcast(List.of(line));
    }

    /** How many clients have connected so far. */
    public int connections() {
        return connections.get();
    }

    // ---------------------------------------------------------------- network

    private void startThread(String name, Runnable body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } finally {
                threads.remove(Thread.currentThread());
            }
        }, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Client client = new Client(socket);
                clients.add(client);
                int n = connections.incrementAndGet();
                System.out.println("-- client " + n + " connected from " + socket.getRemoteSocketAddress());
                startThread("voxnet-client-" + n, client::readLoop);
            } catch (IOException e) {
                if (running) System.out.println("-- accept failed: " + e.getMessage());
            }
        }
    }

    /** A broadcast reaches only a socket bound to the broadcast address, so UDP binds there when the interface has one. */
    private static InetAddress udpAddress(InetAddress addr) throws SocketException {
        NetworkInterface nif = NetworkInterface.getByInetAddress(addr);
        if (nif != null) {
            for (InterfaceAddress ia : nif.getInterfaceAddresses())
                if (addr.equals(ia.getAddress()) && ia.getBroadcast() != null) return ia.getBroadcast();
        }
        return addr;
    }

    private void udpLoop() {
        byte[] buf = new byte[256];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), UTF_8).trim();
                System.out.println("<- udp " + text);
                if (text.equals("FOXNET:DISCOVER:REQUEST")) {
                    byte[] answer = ("FOXNET:DISCOVER:ANSWER:" + address).getBytes(UTF_8);
                    // answered from the master's own address (a socket bound to a broadcast address can't send)
                    try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(address, 0))) {
                        out.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
                if (running) System.out.println("-- udp failed: " + e.getMessage());
            }
        }
    }

    private final class Client {
        private final Socket socket;
        private final OutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void readLoop() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) receive(this, line);
            } catch (IOException ignored) {
                // the client went away
            } finally {
                close();
            }
        }

        synchronized void write(List<String> lines) {
            StringBuilder sb = new StringBuilder();
            lines.forEach(line -> sb.append(line).append('\n'));
            try {
                out.write(sb.toString().getBytes(UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void receive(Client from, String line) {
        synchronized (received) {
            received.add(line);
            received.notifyAll();
        }
        System.out.println("<- " + line);
        try {
            if (!handle(from, line)) System.out.println("   (not handled)");
        } catch (RuntimeException e) {
            System.out.println("   (failed: " + e + ")");
        }
    }

    private void broadcast(List<String> lines) {
        for (Client c : clients) c.write(lines);
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (exchange) {
            if (!exchange.getRequestMethod().equals("GET") || !path.matches("/[^/]+\\.png")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] png = images.computeIfAbsent(path.substring(1), VoxnetMaster::png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
        }
    }

    /** A plain 64x64 PNG: green or red for the power icons, else a colour from the name. */
    private static byte[] png(String name) {
        int rgb = name.startsWith("power_green") ? 0x00B000 : name.startsWith("power_red") ? 0xD00000
                : Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.85f);
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- actions

    /** Applies one action and sends what it changed; false when the action is not known. */
    private synchronized boolean handle(Client from, String a) {
        String eventPrefix = events.keySet().stream().filter(a::startsWith).findFirst().orElse(null);
        if (a.equals("echo_alive")) {
            from.write(List.of(line(-1, "echo")));
        } else if (a.equals("menu:refresh")) {
            List<String> out = new ArrayList<>();
            for (int w = 0; w < 8; w++) out.addAll(window(w));
            from.write(out);
        } else if (a.startsWith("menu:user:#U")) {
            int n = number(a, "menu:user:#U") - 1;
            if (n < 0 || n >= users.size()) return false;
            user = n;
            broadcast(window(0));
        } else if (a.startsWith("menu:room:#R")) {
            int n = number(a, "menu:room:#R") - 1;
            if (n < 0 || n >= rooms.size()) return false;
            room = n;
            sendRooms();
        } else if (a.startsWith("room:#R")) {
            int n = number(a, "room:#R") - 1;
            if (n < 0 || n >= rooms.size() || !a.matches("room:#R\\d+:menu:(leave|join):")) return false;
            rooms.get(n).on = a.endsWith(":join:");
            sendRooms();
        } else if (a.startsWith("room:") || a.startsWith("menu:off:") || a.startsWith("menu:group:volume:")
                || a.startsWith("group:")) {
            return roomAction(a);
        } else if (a.startsWith("player:") || a.equals("next") || a.equals("previous")
                || a.startsWith("queue:play:")) {
            return playerAction(a.startsWith("player:") ? a.substring(7) : a);
        } else if (a.equals("menu:back") || a.equals("menu:home")) {
            folder = "home"; // the folders are one level deep, so back and home both lead there
            broadcast(browser(true));
        } else if (eventPrefix != null) {
            if (!eventAction(events.get(eventPrefix), a.substring(eventPrefix.length()))) return false;
            broadcast(eventPrefix.startsWith("timer:") ? window(5) : browser(false));
        } else if (a.startsWith("browse:") || a.startsWith("popup:")) {
            return browseAction(from, a);
        } else {
            // keep_alive, menu:cover, menu:paging:W:N and the service actions the app itself acts on are only printed
            return a.equals("keep_alive") || a.equals("menu:cover") || a.startsWith("menu:paging:")
                    || a.equals("intent:spotify") || a.endsWith(":register");
        }
        return true;
    }

    private boolean roomAction(String a) {
        Room r = rooms.get(room);
        Integer v;
        if (a.equals("room:mute:toggle")) {
            r.muted = !r.muted;
        } else if (a.startsWith("room:volume:") && (v = step(a.substring(12), r.volume, 0, 100)) != null) {
            r.volume = v;
            r.muted = false;
        } else if (a.startsWith("room:bass:") && (v = step(a.substring(10), r.bass, -10, 10)) != null) {
            r.bass = v;
        } else if (a.startsWith("room:treble:") && (v = step(a.substring(12), r.treble, -10, 10)) != null) {
            r.treble = v;
        } else if (a.matches("menu:off:(room|user|system)")) {
            // room: the selected room; user and system: every room, and system pauses the player
            for (Room o : rooms) {
                if (o == r || !a.endsWith(":room")) o.on = false;
            }
            if (a.endsWith(":system")) {
                paused = true;
                broadcast(window(3));
            }
        } else if (a.equals("menu:group:volume:plus") || a.equals("menu:group:volume:minus")) {
            for (Room g : rooms) {
                if (g.grouped) g.volume = step(a.substring(18), g.volume, 0, 100);
            }
        } else if (a.startsWith("group:toggle:#R")) {
            int n = number(a, "group:toggle:#R") - 1;
            if (n < 0 || n >= rooms.size()) return false;
            rooms.get(n).grouped = !rooms.get(n).grouped;
        } else {
            return false;
        }
        sendRooms();
        return true;
    }

    private boolean playerAction(String a) {
        if (a.equals("next")) {
            track = (track + 1) % TRACKS.size();
        } else if (a.equals("previous")) {
            track = (track + TRACKS.size() - 1) % TRACKS.size();
        } else if (a.equals("pause")) {
            paused = !paused;
        } else if (a.equals("repeat")) {
            repeat = !repeat;
        } else if (a.equals("shuffle")) {
            shuffle = !shuffle;
        } else if (a.startsWith("queue:play:")) {
            int n = number(a, "queue:play:");
            if (n < 0 || n >= TRACKS.size()) return false;
            track = n;
            paused = false;
        } else {
            return false;
        }
        broadcast(window(3));
        if (folder.equals("music")) broadcast(browser(false));
        return true;
    }

    private boolean browseAction(Client from, String a) {
        Integer v;
        if (a.equals("browse:popup") || a.equals("browse:popup:brief")) {
            popupsOpened++;
            from.write(list(6, popupRows(), a.equals("browse:popup") ? "2" : "3", "-1"));
            return true;
        } else if (a.equals("popup:close")) {
            from.write(list(6, popupRows(), "1", "-1"));
            return true;
        } else if (a.equals("popup:show") || a.equals("popup:hide")) {
            return true; // the app opens or closes its popup by itself on these
        } else if (a.equals("browse:music") || a.equals("browse:types")) {
            folder = a.substring(7);
            broadcast(browser(true));
            return true;
        } else if (a.equals("browse:action")) {
            actionTaps++;
        } else if (a.equals("browse:icon")) {
            starred = !starred;
        } else if (a.startsWith("browse:slider:") && (v = step(a.substring(14), sliderPos, 0, 100)) != null) {
            sliderPos = v;
        } else if (a.matches("browse:choice:[0-2]")) {
            choice = number(a, "browse:choice:");
        } else if (a.equals("browse:button")) {
            buttonPresses++;
        } else if (a.startsWith("browse:edit:")) {
            editText = unescape(a.substring(12));
        } else if (a.startsWith("browse:rocker:") && (v = step(a.substring(14), rockerValue, 0, 20)) != null) {
            rockerValue = v;
        } else if (a.startsWith("browse:login:") && unescapedColon(a.substring(13)) >= 0) {
            String rest = a.substring(13);
            int colon = unescapedColon(rest);
            loginUser = unescape(rest.substring(0, colon));
            loginPassword = unescape(rest.substring(colon + 1));
        } else if (a.startsWith("browse:password:")) {
            String password = unescape(a.substring(16));
            passwordCaption = password.equals(loginPassword) ? "Password of " + loginUser + " given"
                    : "Password set (" + password.length() + " characters)";
        } else {
            return false;
        }
        broadcast(browser(false));
        return true;
    }

    /** day:D toggles day D (0 is Sunday), time:HH:MM, mode:on or mode:off, volume:N. */
    private static boolean eventAction(Event e, String rest) {
        if (rest.matches("day:[0-6]")) {
            int d = rest.charAt(4) - '0';
            e.days[d] = e.days[d] == '1' ? '0' : '1';
        } else if (rest.matches("time:([01]\\d|2[0-3]):[0-5]\\d")) {
            e.time = rest.substring(5);
        } else if (rest.equals("mode:on") || rest.equals("mode:off")) {
            e.mode = rest.substring(5);
        } else if (rest.matches("volume:\\d{1,3}")) {
            e.volume = Math.min(100, number(rest, "volume:"));
        } else {
            return false;
        }
        return true;
    }

    private void sendRooms() {
        List<String> out = new ArrayList<>(window(1));
        out.addAll(window(2));
        out.addAll(window(7));
        broadcast(out);
    }

    /** plus, minus or set:N applied to value, kept within min..max; null for anything else. */
    private static Integer step(String op, int value, int min, int max) {
        int v;
        if (op.equals("plus")) v = value + 1;
        else if (op.equals("minus")) v = value - 1;
        else if (op.matches("set:-?\\d{1,6}")) v = Integer.parseInt(op.substring(4));
        else return null;
        return Math.max(min, Math.min(max, v));
    }

    /** The decimal number (up to 6 digits) right after prefix, or -1 when there is none. */
    private static int number(String s, String prefix) {
        int i = prefix.length(), end = i;
        while (end < s.length() && end - i < 6 && Character.isDigit(s.charAt(end))) end++;
        return end == i ? -1 : Integer.parseInt(s.substring(i, end));
    }

    /** Undoes the app's escaping of typed text, where \\ stands for \ and \: for a colon. */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length() && sb.length() < MAX_TEXT; i++) {
            char c = s.charAt(i);
            sb.append(c == '\\' && i + 1 < s.length() ? s.charAt(++i) : c);
        }
        return sb.toString();
    }

    private static int unescapedColon(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\') i++;
            else if (s.charAt(i) == ':') return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- windows

    private List<String> window(int w) {
        return switch (w) {
            case 0 -> list(0, userRows(), "0", "-1");
            case 1 -> list(1, roomRows(), "0", "-1");
            case 2 -> list(2, soundRows(), "0", "-1");
            case 3 -> nowPlaying();
            case 4 -> browser(false);
            case 5 -> list(5, timerRows(), "0", "-1");
            case 6 -> list(6, popupRows(), "0", "-1");
            default -> list(7, groupRows(), "0", "-1");
        };
    }

    private List<Row> userRows() {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            rows.add(new Row("action", "action", "menu:user:#U" + (i + 1) + ":" + users.get(i),
                    "text", users.get(i), "image", "user.png", "state", i == user ? "1" : "0"));
        }
        return rows;
    }

    private List<Row> roomRows() {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < rooms.size(); i++) {
            Room r = rooms.get(i);
            String id = "#R" + (i + 1);
            rows.add(new Row("action", "action", "menu:room:" + id + ":" + r.name, "text", r.name,
                    "image", "room.png", "state", i == room ? "1" : "0",
                    "info", r.on ? "on, volume " + shownVolume(r) + "%" : "off",
                    "icon", r.on ? "power_green.png" : "power_red.png",
                    "icon_action", "room:" + id + (r.on ? ":menu:leave:" : ":menu:join:")));
        }
        return rows;
    }

    private List<Row> soundRows() {
        Room r = rooms.get(room);
        return List.of(new Row("caption", "text", r.name + (r.muted ? " (muted)" : "")),
                slider("room:volume:", "Volume", 0, 100, shownVolume(r), "%"),
                slider("room:bass:", "Bass", -10, 10, r.bass, " dB"),
                slider("room:treble:", "Treble", -10, 10, r.treble, " dB"));
    }

    private static Row slider(String action, String text, int min, int max, int pos, String unit) {
        return new Row("slider", "action", action, "text", text, "min", String.valueOf(min),
                "max", String.valueOf(max), "pos", String.valueOf(pos), "unit", unit);
    }

    private static int shownVolume(Room r) {
        return r.muted ? 0 : r.volume;
    }

    private List<String> nowPlaying() {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < TRACKS.size(); i++) rows.add(trackRow(i));
        List<String> out = list(3, rows, "0", String.valueOf(track));
        Track t = TRACKS.get(track);
        out.add(line(3, "player", "action", "player:", "icons", "11111", "pause", yesNo(paused),
                "repeat", yesNo(repeat), "shuffle", yesNo(shuffle), "service", t.service(),
                "line_1", t.title(), "line_2", t.artist() + " - " + t.album(), "line_3", t.quality()));
        out.add(line(3, "artwork", "image", "cover" + (track + 1) + ".png"));
        return out;
    }

    /** A track of the queue, which plays when tapped; the current one has state 1. */
    private Row trackRow(int i) {
        Track t = TRACKS.get(i);
        return new Row("action", "action", "queue:play:" + i, "text", t.title(),
                "info", t.artist() + " - " + t.album(), "image", "cover" + (i + 1) + ".png",
                "state", i == track ? "1" : "0");
    }

    private static String yesNo(boolean b) {
        return b ? "yes" : "no";
    }

    /** Window 4: the path and the folder's list; a folder change is wrapped in busy 1 and 0. */
    private List<String> browser(boolean changed) {
        List<String> out = new ArrayList<>();
        if (changed) out.add(line(4, "busy", "state", "1"));
        out.add(line(4, "path", "text", switch (folder) {
            case "music" -> "Home/Music";
            case "types" -> "Home/All item types";
            default -> "Home";
        }));
        List<Row> rows = new ArrayList<>();
        switch (folder) {
            case "music" -> {
                for (int i = 0; i < TRACKS.size(); i++) rows.add(trackRow(i));
            }
            case "types" -> rows.addAll(typeRows());
            default -> {
                rows.add(new Row("action", "action", "browse:music", "text", "Music", "image", "music.png",
                        "info", TRACKS.size() + " tracks"));
                rows.add(new Row("action", "action", "browse:types", "text", "All item types",
                        "image", "types.png", "info", "One item of each type"));
                rows.add(new Row("action", "action", "browse:popup", "text", "Open popup", "image", "popup.png",
                        "popup_action", "browse:popup"));
                rows.add(new Row("action", "action", "browse:popup:brief", "text", "Brief popup",
                        "image", "popup.png", "info", "Shows for 2 s"));
                rows.add(new Row("action", "action", "popup:show", "text", "Popup opened by the app",
                        "image", "popup.png"));
                rows.add(new Row("action", "action", "intent:spotify", "text", "Spotify", "image", "spotify.png"));
                rows.add(new Row("action", "action", "deezer:register", "text", "Deezer", "image", "deezer.png"));
                rows.add(new Row("action", "action", "tidal:register", "text", "Tidal", "image", "tidal.png"));
            }
        }
        out.addAll(list(4, rows, "0", changed ? "0" : "-1"));
        if (changed) out.add(line(4, "busy", "state", "0"));
        return out;
    }

    private List<Row> typeRows() {
        return List.of(
                new Row("caption", "text", "All item types"),
                new Row("action", "action", "browse:action", "text", "Action", "image", "action.png",
                        "info", "Taps: " + actionTaps, "state", starred ? "1" : "0",
                        "icon", starred ? "star_on.png" : "star_off.png", "icon_action", "browse:icon",
                        "popup_action", "browse:popup"),
                new Row("image", "image", "picture.png"),
                new Row("text", "text", "\\alarm A text row\nwith a second line"),
                slider("browse:slider:", "Slider", 0, 100, sliderPos, "%"),
                eventRow("browse:event:", events.get("browse:event:")),
                new Row("choice", "action", "browse:choice:", "text", "Low;Medium;High",
                        "selected", String.valueOf(choice)),
                new Row("button", "action", "browse:button", "text", "Presses: " + buttonPresses),
                new Row("edit", "action", "browse:edit:", "text", editText, "state", "0"),
                new Row("spacer"),
                new Row("rocker", "action", "browse:rocker:", "text", "Rocker " + rockerValue),
                new Row("login", "action", "browse:login:", "username", loginUser, "password", loginPassword),
                new Row("password", "action", "browse:password:", "caption", passwordCaption));
    }

    private static Row eventRow(String action, Event e) {
        return new Row("event", "action", action, "text", e.text, "mode", e.mode, "days", new String(e.days),
                "time", e.time, "volume", String.valueOf(e.volume));
    }

    private List<Row> timerRows() {
        return events.entrySet().stream().filter(e -> e.getKey().startsWith("timer:"))
                .map(e -> eventRow(e.getKey(), e.getValue())).toList();
    }

    private List<Row> popupRows() {
        return List.of(new Row("caption", "text", "Popup"),
                new Row("text", "text", "Opened: " + popupsOpened),
                new Row("action", "action", "popup:hide", "text", "Hide"),
                new Row("button", "action", "popup:close", "text", "Close"));
    }

    private List<Row> groupRows() {
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < rooms.size(); i++) {
            Room r = rooms.get(i);
            rows.add(new Row("action", "action", "group:toggle:#R" + (i + 1), "text", r.name,
                    "info", "volume " + shownVolume(r) + "%", "state", r.grouped ? "1" : "0"));
        }
        return rows;
    }

    // ---------------------------------------------------------------- lines

    /** prepare (item_count, url), one line per row with its item_id, then publish. */
    private List<String> list(int w, List<Row> rows, String popup, String scrollId) {
        List<String> out = new ArrayList<>();
        out.add(line(w, "prepare", "item_count", String.valueOf(rows.size()), "url", baseUrl));
        for (int i = 0; i < rows.size(); i++) {
            String[] fields = rows.get(i).fields();
            String[] all = new String[fields.length + 2];
            all[0] = "item_id";
            all[1] = String.valueOf(i);
            System.arraycopy(fields, 0, all, 2, fields.length);
            out.add(line(w, rows.get(i).opcode(), all));
        }
        out.add(line(w, "publish", "popup", popup, "scroll_id", scrollId));
        return out;
    }

    /** {"window":"w","opcode":"op","name":"value",...} with every value quoted and escaped. */
    private static String line(int w, String opcode, String... fields) {
        StringBuilder sb = new StringBuilder("{\"window\":\"").append(w)
                .append("\",\"opcode\":\"").append(opcode).append('"');
        for (int i = 0; i + 1 < fields.length; i += 2) {
            String value = fields[i + 1].replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
            sb.append(",\"").append(fields[i]).append("\":\"").append(value).append('"');
        }
        String line = sb.append('}').toString();
        if (line.getBytes(UTF_8).length >= MAX_LINE) throw new IllegalStateException("line too long: " + line);
        return line;
    }
}
