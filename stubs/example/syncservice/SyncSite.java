// Stand-in for the website's sync endpoint, https://<prefix>.syncservice.example/ws-my-device/subscription?id=14.
// The app reaches it through JVM settings alone: it is the HTTPS proxy (it answers CONNECT, then
// serves TLS itself, with a certificate for *.syncservice.example that it makes at its start) and
// the trust store holds that certificate. It knows the subscriptions it was started with, keeps
// and prints the days it receives, and answers as the website does.
package example.syncservice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncSite implements Closeable {

    public static final String PATH = "/ws-my-device/subscription?id=14";
    private static final String PASSWORD = "syncsite";

    /** Each subscription as uid:secret, or uid:secret:stopped for one that the site has stopped. */
    private final Map<String, String[]> subscriptions = new HashMap<>();
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final SSLContext ssl = SSLContext.getInstance("TLS");
    private final Path trustStore;

    public SyncSite(String... subscriptions) throws Exception {
        for (String subscription : subscriptions) {
            String[] parts = subscription.split(":");
            this.subscriptions.put(parts[0], parts);
        }
        Path dir = Files.createTempDirectory("syncsite");
        Path keyStore = dir.resolve("site.p12");
        trustStore = dir.resolve("trust.p12");
        keytool("-genkeypair", "-keystore", keyStore.toString(), "-alias", "site", "-keyalg", "RSA", "-validity", "30",
            "-dname", "CN=*.syncservice.example", "-ext", "SAN=dns:*.syncservice.example");
        keytool("-exportcert", "-keystore", keyStore.toString(), "-alias", "site", "-file", dir.resolve("site.crt").toString());
        keytool("-importcert", "-noprompt", "-keystore", trustStore.toString(), "-alias", "site", "-file", dir.resolve("site.crt").toString());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        ssl.init(keyManagers.getKeyManagers(), null, null);
        Thread acceptor = new Thread(this::accept, "syncsite");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        command.addAll(List.of("-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /** The JVM settings that lead the app's HTTPS requests to this site. */
    public Map<String, String> jvmSettings() {
        Map<String, String> settings = new HashMap<>();
        settings.put("https.proxyHost", "127.0.0.1");
        settings.put("https.proxyPort", Integer.toString(server.getLocalPort()));
        settings.put("javax.net.ssl.trustStore", trustStore.toString());
        settings.put("javax.net.ssl.trustStorePassword", PASSWORD);
        return settings;
    }

    /** Each day's data that a known subscription sent, with its uid added, in order of arrival. */
    public List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "syncsite-connection").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket tunnel = socket) {
            DataInputStream in = new DataInputStream(tunnel.getInputStream());
            String connect = readHead(in).get(0);
            if (!connect.startsWith("CONNECT ") || !connect.split(" ")[1].endsWith(".syncservice.example:443")) {
                tunnel.getOutputStream().write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(tunnel, null, tunnel.getPort(), false)) {
                tls.setUseClientMode(false);
                DataInputStream request = new DataInputStream(tls.getInputStream());
                List<String> head = readHead(request);
                int length = 0;
                for (String header : head) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                request.readFully(body);
                boolean known = head.get(0).equals("POST " + PATH + " HTTP/1.1");
                String answer = known ? answer(new String(body, StandardCharsets.UTF_8)) : "";
                OutputStream out = tls.getOutputStream();
                out.write(
                    ((known ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") +
                        "\r\nContent-Type: application/json\r\nContent-Length: " + answer.length() +
                        "\r\nConnection: close\r\n\r\n" + answer).getBytes(StandardCharsets.UTF_8)
                );
                out.flush();
            }
        } catch (Exception e) {
            System.err.println("syncsite: " + e);
        }
    }

    private static List<String> readHead(DataInputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            if (b != '\n') {
                line.write(b);
                continue;
            }
            String text = line.toString(StandardCharsets.US_ASCII).trim();
            line.reset();
            if (text.isEmpty()) {
                return lines;
            }
            lines.add(text);
        }
        throw new IOException("connection closed in the request head");
    }

    private String answer(String body) throws Exception {
        JSONObject post = new JSONObject(body);
        String[] subscription = subscriptions.get(post.optString("uid"));
        if (subscription == null || !subscription[1].equals(post.optString("secret"))) {
            return "{\"result\":0}";
        }
        JSONArray days = post.getJSONArray("data");
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i).put("uid", subscription[0]);
            received.add(day);
            System.out.println("syncsite received " + day);
        }
        boolean stopped = subscription.length > 2 && subscription[2].equals("stopped");
        return stopped ? "{\"result\":1,\"commands\":[{\"command\":\"stop\"}]}" : "{\"result\":1}";
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Runs the site with the subscriptions given as arguments and prints the settings for the app. */
    public static void main(String[] args) throws Exception {
        SyncSite site = new SyncSite(args);
        StringBuilder settings = new StringBuilder();
        site.jvmSettings().forEach((key, value) -> settings.append(" -D").append(key).append('=').append(value));
        System.out.println("syncsite ready; start the app with:" + settings);
        Thread.currentThread().join();
    }
}
