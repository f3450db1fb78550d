// Stand-in for the application server that the launcher downloads applications from (the real one is not
// available here). It publishes one folder of application files on 127.0.0.1:
//   java stubs/server/AppServer.java FOLDER PORT
// GET /<folder name>/launcher.properties: computed now from the folder's files and its app.settings
// (serialNumber, name, javaVmArgs, maxHeapSize, arguments; not served); jars under native/ are native libraries.
// GET /<folder name>/<file>: that file. Anything else: 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

public class AppServer {

    private static final String SETTINGS = "app.settings";

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        String prefix = "/" + folder.getFileName() + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                boolean served = path.startsWith(prefix) && exchange.getRequestMethod().equals("GET");
                Path file = served ? folder.resolve(path.substring(prefix.length())).normalize() : folder;
                if (file.equals(folder.resolve("launcher.properties"))) {
                    String codebase = "http://" + exchange.getRequestHeaders().getFirst("Host") + prefix;
                    send(exchange, 200, launcherProperties(folder, codebase));
                } else if (file.startsWith(folder) && Files.isRegularFile(file) && !file.equals(folder.resolve(SETTINGS))) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("Serving " + folder + " at http://127.0.0.1:" + port + prefix);
    }

    private static byte[] launcherProperties(Path folder, String codebase) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(folder.resolve(SETTINGS))) {
            properties.load(reader);
        }
        properties.setProperty("codebase", codebase);
        List<Path> files;
        try (Stream<Path> stream = Files.walk(folder)) {
            files = stream.filter(Files::isRegularFile).filter(f -> !f.equals(folder.resolve(SETTINGS))).sorted().toList();
        }
        properties.setProperty("resourcesCount", String.valueOf(files.size()));
        for (int i = 0; i < files.size(); i++) {
            String filename = folder.relativize(files.get(i)).toString().replace('\\', '/');
            byte[] data = Files.readAllBytes(files.get(i));
            properties.setProperty("resource." + i + ".filename", filename);
            properties.setProperty("resource." + i + ".length", String.valueOf(data.length));
            properties.setProperty("resource." + i + ".checksum", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)));
            properties.setProperty("resource." + i + ".nativelib", String.valueOf(filename.startsWith("native/") && filename.endsWith(".jar")));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        properties.store(out, "Application " + folder.getFileName());
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

}
