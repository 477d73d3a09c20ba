/*
 * Stand-in for the networked LED light string, a device these machines lack. It does the device's
 * side of every call the app makes: discovery on UDP 5555, the /xled/v1 HTTP API on port 80 and
 * real-time frames on UDP 7777, keeping its state in memory and logging each request and frame.
 * JDK only; stubs/device/start runs it inside the network namespace xled.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XledDevice {

    /** The shared keys and MAC filter of the login and Wi-Fi password schemes (as the app's SecurityConfig). */
    static final byte[] KEY_CHALLENGE = new byte[16];
    static final byte[] KEY_WIFI = new byte[16];
    static final int[] FILTER_MAC = {0xFD, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF};

    static final int OK = 1000;
    static final int ERROR = 1101;
    static final int LEDS = 100;
    static final int PRODUCT_VERSION = 7;
    static final String PRODUCT_CODE = "TD100";

    static final long started = System.currentTimeMillis();
    static final SecureRandom random = new SecureRandom();
    /** token -> the challenge-response it was issued with; verified tokens are in verified. */
    static final Map<String, String> issued = new HashMap<>();
    static final List<String> verified = new ArrayList<>();

    static byte[] mac;
    static String firmware = "1.0.8";
    static String deviceName = "TalteDor-Lights";
    /** A device that powers up plays the movie it holds. */
    static String mode = "movie";
    static long timeOffset;
    static long timeOn = -1;
    static long timeOff = -1;
    static byte[] movie = new byte[0];
    static Map<String, Object> movieConfig = new LinkedHashMap<>();
    static byte[][] stages = new byte[2][];
    static String stationSsid;
    static String stationPassword;
    static boolean scanned;
    static Object ledConfig;
    static Object timingAdjust;

    public static void main(String[] args) throws Exception {
        mac = NetworkInterface.getByName(args.length > 0 ? args[0] : "eth0").getHardwareAddress();
        log("device " + macText() + " firmware " + firmware + ", " + LEDS + " LEDs");
        thread(XledDevice::discovery);
        thread(XledDevice::realtime);
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 16);
        server.createContext("/xled/v1/", XledDevice::http);
        server.start();
    }

    interface Loop {
        void run() throws Exception;
    }

    static void thread(Loop loop) {
        new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                log("stopped: " + e);
            }
        }).start();
    }

    static synchronized void log(String line) {
        System.out.println(LocalTime.now() + " " + line);
        System.out.flush();
    }

    static void discovery() throws Exception {
        byte[] discover = "\u0001discover".getBytes(StandardCharsets.ISO_8859_1);
        try (DatagramSocket socket = new DatagramSocket(5555)) {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (Arrays.equals(discover, Arrays.copyOf(packet.getData(), packet.getLength()))) {
                    log("UDP discover from " + packet.getAddress().getHostAddress());
                    byte[] reply = ("OK" + deviceName).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        }
    }

    /** 0x01, the 8-byte token, the LED count, then R, G, B per LED. */
    static void realtime() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(7777)) {
            byte[] buffer = new byte[10 + 255 * 3];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                if (data.length < 10 || data[0] != 1) {
                    log("UDP frame malformed (" + data.length + " bytes)");
                    continue;
                }
                String token = Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, 1, 9));
                int count = data[9] & 0xFF;
                synchronized (XledDevice.class) {
                    if (!verified.contains(token)) {
                        log("UDP frame refused: unknown token");
                        continue;
                    }
                    StringBuilder colors = new StringBuilder();
                    for (int i = 0; i < Math.min(count, 5) && 12 + i * 3 <= data.length; i++) {
                        colors.append(String.format(" #%02x%02x%02x", data[10 + i * 3], data[11 + i * 3], data[12 + i * 3]));
                    }
                    log("UDP frame mode=" + mode + " leds=" + count + colors);
                }
            }
        }
    }

    static void http(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().substring("/xled/v1/".length());
            String method = exchange.getRequestMethod();
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean binary = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).contains("octet-stream");
            log("HTTP " + method + " " + path + " " + (binary ? body.length + " bytes" : new String(body, StandardCharsets.UTF_8)));
            String token = exchange.getRequestHeaders().getFirst("X-Auth-Token");
            Map<String, Object> reply;
            synchronized (XledDevice.class) {
                boolean open = path.equals("login") || path.equals("gestalt")
                        || (path.equals("verify") && issued.containsKey(token));
                if (!open && !verified.contains(token)) {
                    log("  -> 401");
                    exchange.sendResponseHeaders(401, -1);
                    exchange.close();
                    return;
                }
                Object json = binary || body.length == 0 ? new HashMap<>() : Json.parse(new String(body, StandardCharsets.UTF_8));
                reply = answer(path, method, body, (Map<?, ?>) json, token);
            }
            byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
            log("  -> " + Json.write(reply));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.containsKey("code") ? 200 : 404, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        } catch (Exception e) {
            log("HTTP error " + e);
            exchange.close();
        }
    }

    static Map<String, Object> answer(String path, String method, byte[] body, Map<?, ?> json, String token) throws Exception {
        Map<String, Object> reply = new LinkedHashMap<>();
        int code = OK;
        switch (path) {
            case "login": {
                byte[] challenge = Base64.getDecoder().decode((String) json.get("challenge"));
                byte[] tokenBytes = new byte[8];
                random.nextBytes(tokenBytes);
                String newToken = Base64.getEncoder().encodeToString(tokenBytes);
                String response = hex(sha1(rc4(secret(KEY_CHALLENGE), challenge)));
                issued.put(newToken, response);
                reply.put("authentication_token", newToken);
                reply.put("authentication_token_expires_in", 14400);
                reply.put("challenge-response", response);
                break;
            }
            case "verify":
                if (String.valueOf(issued.remove(token)).equalsIgnoreCase(String.valueOf(json.get("challenge-response")))) {
                    verified.add(token);
                } else {
                    code = ERROR;
                }
                break;
            case "logout":
                verified.remove(token);
                break;
            case "gestalt":
                reply.put("product_name", "TalteDor Lights");
                reply.put("product_version", PRODUCT_VERSION);
                reply.put("product_code", PRODUCT_CODE);
                reply.put("device_name", deviceName);
                reply.put("mac", macText());
                reply.put("number_of_led", LEDS);
                reply.put("led_profile", "RGB");
                reply.put("uptime", String.valueOf(System.currentTimeMillis() - started));
                break;
            case "fw/version":
                reply.put("version", firmware);
                break;
            case "device_name":
                deviceName = (String) json.get("name");
                reply.put("name", deviceName);
                break;
            case "led/mode":
                if (method.equals("GET")) {
                    reply.put("mode", mode);
                } else {
                    mode = (String) json.get("mode");
                }
                break;
            case "led/reset":
                break;
            case "timer":
                long now = System.currentTimeMillis() / 1000;
                if (method.equals("GET")) {
                    reply.put("time_now", Math.floorMod(now + timeOffset, 86400));
                    reply.put("time_on", timeOn);
                    reply.put("time_off", timeOff);
                } else {
                    timeOffset = ((Number) json.get("time_now")).longValue() - now;
                    timeOn = ((Number) json.get("time_on")).longValue();
                    timeOff = ((Number) json.get("time_off")).longValue();
                }
                break;
            case "led/movie/full":
                movie = body;
                reply.put("frames_number", body.length / (3 * LEDS));
                break;
            case "led/movie/config":
                int leds = ((Number) json.get("leds_number")).intValue();
                int frames = ((Number) json.get("frames_number")).intValue();
                if (leds * frames * 3 != movie.length) {
                    code = ERROR;
                } else {
                    movieConfig = new LinkedHashMap<>();
                    movieConfig.put("frame_delay", json.get("frame_delay"));
                    movieConfig.put("leds_number", leds);
                    movieConfig.put("frames_number", frames);
                }
                break;
            case "fw/0/update":
            case "fw/1/update":
                stages[path.charAt(3) - '0'] = body;
                reply.put("sha1sum", hex(sha1(body)));
                break;
            case "fw/update":
                Map<?, ?> checksum = (Map<?, ?>) json.get("checksum");
                if (stages[0] != null && stages[1] != null && checksum != null
                        && hex(sha1(stages[0])).equalsIgnoreCase(String.valueOf(checksum.get("stage0_sha1sum")))
                        && hex(sha1(stages[1])).equalsIgnoreCase(String.valueOf(checksum.get("stage1_sha1sum")))) {
                    // Nothing is flashed: the stand-in keeps its version, so the update is offered again.
                    log("  firmware update accepted");
                } else {
                    code = ERROR;
                }
                break;
            case "network/status":
                Map<?, ?> station = (Map<?, ?>) json.get("station");
                byte[] password = rc4(secret(KEY_WIFI), Base64.getDecoder().decode((String) station.get("encpassword")));
                int length = 0;
                while (length < password.length && password[length] != 0) {
                    length++;
                }
                stationSsid = (String) station.get("ssid");
                stationPassword = new String(password, 0, length, StandardCharsets.UTF_8);
                log("  joins " + stationSsid + " with password " + stationPassword);
                break;
            case "network/scan":
                scanned = true;
                break;
            case "network/scan_results":
                // No radio here: a finished scan hears no network.
                code = scanned ? OK : ERROR;
                reply.put("networks", new ArrayList<>());
                break;
            case "led/config":
                ledConfig = json.get("strings");
                break;
            case "led/driver_params":
                timingAdjust = json.get("timing_adjust");
                break;
            default:
                return reply;
        }
        reply.put("code", code);
        return reply;
    }

    static String macText() {
        StringBuilder text = new StringBuilder();
        for (byte b : mac) {
            text.append(text.length() > 0 ? ":" : "").append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** The key mixed with the masked MAC, repeated along the key. */
    static byte[] secret(byte[] key) {
        byte[] secret = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            secret[i] = (byte) (key[i] ^ (mac[i % 6] & FILTER_MAC[i % 6]));
        }
        return secret;
    }

    static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }

    static byte[] sha1(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false, null. */
    static class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            return new Json(text).value();
        }

        private char next() {
            while (Character.isWhitespace(text.charAt(at))) {
                at++;
            }
            return text.charAt(at);
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                while (next() != '}') {
                    String key = (String) value();
                    next();
                    at++; // ':'
                    map.put(key, value());
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') {
                        at++;
                    }
                }
                at++;
                return list;
            } else if (c == '"') {
                StringBuilder string = new StringBuilder();
                for (at++; text.charAt(at) != '"'; at++) {
                    char ch = text.charAt(at);
                    if (ch == '\\') {
                        ch = text.charAt(++at);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(at + 1, at + 5), 16);
                            at += 4;
                        } else {
                            ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch;
                        }
                    }
                    string.append(ch);
                }
                at++;
                return string.toString();
            }
            int start = at;
            while (at < text.length() && ",}] \n\r\t".indexOf(text.charAt(at)) < 0) {
                at++;
            }
            String word = text.substring(start, at);
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
                    : word.equals("null") ? null : (Object) Double.valueOf(word);
        }

        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.append(out.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            } else if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                }
                return out.append(']').toString();
            } else if (value instanceof String) {
                return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            } else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
                return String.valueOf(((Double) value).longValue());
            }
            return String.valueOf(value);
        }
    }
}
