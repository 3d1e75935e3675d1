/*
 * Stand-in for the SDK's backend API, which cannot be had here. Run it as
 * `java stubs/backend/TQBackend.java PORT`: it listens on 127.0.0.1 only, answers 200 to each
 * route the SDK calls when what it received is JSON (400 when not, 404 for any other path), and
 * prints one line per request with the answer, method, path and the JSON. It reads HTTP itself,
 * since the SDK sends geo events as raw JSON in the query, which the JDK's HttpServer refuses.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TQBackend {

    private static final Pattern ROUTE = Pattern.compile("/api/v3/app/[^/]+/([^/]+/[^/?]+)(?:\\?data=(.*))?");
    private static final Set<String> POSTS = Set.of("devices/update-device", "devices/custom-data",
            "devices/device-token", "events/events", "push/update-push-status");
    private static final Set<String> GETS = Set.of("i/social", "i/geo_events");

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("TQBackend listening on http://127.0.0.1:" + args[0]);
            while (true) {
                try (Socket socket = server.accept()) {
                    InputStream in = new BufferedInputStream(socket.getInputStream());
                    String[] request = readLine(in).split(" ");
                    int length = 0;
                    for (String header; !(header = readLine(in)).isEmpty(); ) {
                        if (header.toLowerCase().startsWith("content-length:")) {
                            length = Integer.parseInt(header.substring(15).trim());
                        }
                    }
                    String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
                    int code = answer(request[0], request[1], body);
                    socket.getOutputStream().write(("HTTP/1.1 " + code + " \r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                }
            }
        }
    }

    private static int answer(String method, String target, String body) {
        Matcher route = ROUTE.matcher(target);
        boolean post = method.equals("POST");
        String json = post || !route.matches() || route.group(2) == null ? body : route.group(2);
        int code = 404;
        if (route.matches() && (post ? POSTS : method.equals("GET") ? GETS : Set.of()).contains(route.group(1))) {
            try {
                json = post ? json : URLDecoder.decode(json, StandardCharsets.UTF_8);
                code = isJson(json) ? 200 : 400;
            } catch (IllegalArgumentException e) {
                code = 400;
            }
        }
        System.out.println(code + " " + method + " " + target.replaceFirst("\\?.*", "") + " " + json);
        return code;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n' && b != -1; ) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /**
     * Strings become s and other values 0; then arrays and objects of those fold to 0 until only
     * one value is left, which JSON is.
     */
    static boolean isJson(String text) {
        String s = text.replaceAll("\"(?:[^\"\\\\]|\\\\.)*\"", "s")
                .replaceAll("-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null", "0")
                .replaceAll("\\s+", "");
        String folded;
        do {
            folded = s;
            s = s.replaceAll("\\[(?:[s0](?:,[s0])*)?]|\\{(?:s:[s0](?:,s:[s0])*)?}", "0");
        } while (!s.equals(folded));
        return s.equals("0") || s.equals("s");
    }
}
