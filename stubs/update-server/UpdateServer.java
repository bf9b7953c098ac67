// Stand-in for SafePacker's update server, which can't be had here. It serves, on this machine,
// the newest release it holds in a folder: GET /latest.json describes it as UpdateChecker reads it,
// {"version": "...", "url": "..."}, and GET /<file> serves the package itself.
// A release is a file named SafePacker-<version>.apk. Run: java UpdateServer.java [folder] [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class UpdateServer {
    private static final Pattern RELEASE = Pattern.compile("SafePacker-(\\d+(?:\\.\\d+)*)\\.apk");

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs/update-server/releases");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String name = exchange.getRequestURI().getPath().substring(1);
                Optional<Path> newest = newest(folder);
                if (name.equals("latest.json") && newest.isPresent()) {
                    String file = newest.get().getFileName().toString();
                    String json = "{\"version\": \"" + version(file) + "\", \"url\": \"" + file + "\"}";
                    send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
                } else if (RELEASE.matcher(name).matches() && Files.isRegularFile(folder.resolve(name))) {
                    send(exchange, "application/vnd.android.package-archive", Files.readAllBytes(folder.resolve(name)));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        });
        server.start();
        System.out.println("Update server: http://localhost:" + port + "/ serving " + folder.toAbsolutePath());
    }

    /** The release with the highest version, its dotted parts compared as numbers. */
    private static Optional<Path> newest(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return Optional.empty();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> RELEASE.matcher(p.getFileName().toString()).matches())
                .max(Comparator.comparing(p -> parts(version(p.getFileName().toString())), Arrays::compare));
        }
    }

    private static String version(String file) {
        Matcher m = RELEASE.matcher(file);
        return m.matches() ? m.group(1) : "";
    }

    private static int[] parts(String version) {
        return Arrays.stream(version.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
