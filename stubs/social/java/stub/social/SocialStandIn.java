// Stand-in for the sign-in services' servers, Facebook's Graph API (graph.facebook.com) and VK's API
// (api.vk.com), which can't be had: for tests and local runs only. One HTTPS server on 127.0.0.1:443
// answers, for one Facebook user and one VK user, the calls that FBManager and VKManager make, and
// serves their photos as small PNGs. The run reaches it through the JVM's host and trust settings
// (jdk.net.hosts.file and javax.net.ssl.trustStore, files that prepare() writes into target/social).
package stub.social;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTPS server of the stand-in. It tells the two services apart by the Host header
 * ({@link FacebookGraph} for graph.facebook.com, {@link VkApi} for api.vk.com) and serves the
 * identities' photos under {@link #PHOTOS_PATH} on either host.
 *
 * <p>The SDKs connect to those hosts on port 443, so the run maps them to 127.0.0.1 (a hosts-format
 * file given as {@code -Djdk.net.hosts.file}) and trusts this server's self-signed certificate (a
 * trust store given as {@code -Djavax.net.ssl.trustStore}). {@link #prepare(File)} writes both, and
 * the server's own key store, into a folder: {@code target/social} by default, or the system
 * property {@code stub.social.dir}. The build runs it before the tests ({@code prepare}). The run
 * also selects {@link stub.social.https.Handler} for https URLs, which makes the JDK's connections
 * take the Facebook SDK's GETs as a device's do.
 *
 * <p>In a test: {@link #start()} (idempotent) and the identities' constants in {@link FacebookGraph}
 * and {@link VkApi}. By hand: {@code java -cp target/test-classes stub.social.SocialStandIn [port]}
 * (443 by default, which needs root), or {@code ... SocialStandIn prepare [dir]} to write the files
 * only.
 */
public final class SocialStandIn {

    /** The hosts that the sign-in flows call, all answered here. */
    public static final List<String> HOSTS = Collections.unmodifiableList(Arrays.asList(FacebookGraph.HOST, VkApi.HOST));
    public static final int DEFAULT_PORT = 443;
    private static final String RUNNING = "stub.social.server";
    public static final String PHOTOS_PATH = "/stand-in-photos/";
    /** Password of the key store and the trust store that {@link #prepare(File)} writes. */
    public static final String STORE_PASSWORD = "stand-in";
    public static final String KEY_STORE = "stand-in.p12";
    public static final String TRUST_STORE = "trust.p12";
    public static final String HOSTS_FILE = "hosts";

    private static final Pattern PHOTO_NAME = Pattern.compile("([A-Za-z0-9-]+)_(\\d{1,4})x(\\d{1,4})\\.png");

    private static SocialStandIn sShared;

    private final int port;
    private final File dir;
    private final FacebookGraph facebook;
    private final VkApi vk;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpsServer server;
    private ExecutorService executor;

    public SocialStandIn(int port, File dir) {
        this.port = port;
        this.dir = dir;
        this.facebook = new FacebookGraph(this);
        this.vk = new VkApi(this);
    }

    /** The stand-in of this test run on 127.0.0.1:443, started on the first call in each sandbox. */
    public static synchronized SocialStandIn start() throws Exception {
        if (sShared == null || sShared.server != System.getProperties().get(RUNNING)) {
            SocialStandIn standIn = new SocialStandIn(DEFAULT_PORT, defaultDir());
            standIn.begin();
            sShared = standIn;
        }
        return sShared;
    }

    /** {@code stub.social.dir}, else target/social under the working folder. */
    public static File defaultDir() {
        return new File(System.getProperty("stub.social.dir", "target/social"));
    }

    public synchronized void begin() throws Exception {
        if (server != null) return;
        prepare(dir);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, KEY_STORE))) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        // The run's first TLS provider: under Robolectric that is Conscrypt, which it puts first and
        // after which the JDK's own TLS engine no longer starts (its curve table goes through it).
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Robolectric loads this class anew for each sandbox (test classes of another config): the
        // server of an earlier one, found through the JVM's properties, gives the port up.
        Object earlier = System.getProperties().get(RUNNING);
        if (port == DEFAULT_PORT && earlier instanceof HttpsServer) {
            ((HttpsServer) earlier).stop(0);
        }
        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 64);
        } catch (IOException e) {
            throw new IOException("the sign-in services' stand-in cannot listen on 127.0.0.1:" + port
                    + " (port 443 needs root, and one stand-in per machine)", e);
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-social");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        if (port == DEFAULT_PORT) {
            System.getProperties().put(RUNNING, server);
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
        synchronized (SocialStandIn.class) {
            if (sShared == this) sShared = null;
        }
    }

    public int getPort() {
        return port;
    }

    /** https://HOST, with the port when it is not 443: how the stand-in's own URLs begin. */
    String origin(String host) {
        return "https://" + host + (port == 443 ? "" : ":" + port);
    }

    /** The URL of a photo of the given size, served by {@link #handle} as a PNG of one colour. */
    String photoUrl(String host, String name, int width, int height) {
        return origin(host) + PHOTOS_PATH + name + "_" + width + "x" + height + ".png";
    }

    /** Every request so far, as "METHOD host path?query" (the query as sent; VK's form bodies left out). */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // -------------------------------------------------------------------------------------------
    // Requests
    // -------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            requests.add(call.method + " " + call.host + " " + exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
            if (call.path.startsWith(PHOTOS_PATH)) {
                photo(call);
            } else if (FacebookGraph.HOST.equals(call.host)) {
                facebook.handle(call);
            } else if (VkApi.HOST.equals(call.host)) {
                vk.handle(call);
            } else {
                call.send(404, "text/plain", "no such host here: " + call.host);
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] body = ("stand-in failure: " + e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /** /stand-in-photos/NAME_WxH.png: a PNG of that size in a colour of its own. */
    private void photo(Call call) throws IOException {
        String file = call.path.substring(PHOTOS_PATH.length());
        Matcher m = PHOTO_NAME.matcher(file);
        if (!m.matches()) {
            call.send(404, "text/plain", "no such photo");
            return;
        }
        call.sendBytes(200, "image/png", stub.backend.Media.png(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                m.group(1).hashCode() & 0xffffff, m.group(1).hashCode() >>> 8 & 0xffffff));
    }

    /** One request: host, method, path and its parameters (query string and form body together). */
    static final class Call {
        final HttpExchange exchange;
        final String host;
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            String h = exchange.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase(Locale.ROOT);
            int colon = h.indexOf(':');
            this.host = colon < 0 ? h : h.substring(0, colon);
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            // The Facebook SDK labels its GETs as gzipped forms too, with no body.
            byte[] body = readAll(exchange.getRequestBody());
            if (body.length > 0 && type != null && type.startsWith("application/x-www-form-urlencoded")) {
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
                }
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
        }

        String param(String name) {
            return params.get(name);
        }

        void send(int status, String contentType, String body) throws IOException {
            sendBytes(status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        }

        void sendJson(int status, Object json) throws IOException {
            send(status, "application/json", Json.write(json));
        }

        void sendBytes(int status, String contentType, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }

        void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
        }

        private static void parseForm(String raw, Map<String, String> into) throws UnsupportedEncodingException {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(key, value);
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    // -------------------------------------------------------------------------------------------
    // The run's host and trust settings
    // -------------------------------------------------------------------------------------------

    /**
     * Writes into dir what a run needs to reach the stand-in, keeping a key store already there:
     * {@value #KEY_STORE} (the server's key and self-signed certificate, whose names cover
     * {@link #HOSTS}, made with the JDK's keytool), {@value #TRUST_STORE} (that certificate alone,
     * for {@code -Djavax.net.ssl.trustStore}) and {@value #HOSTS_FILE} (those hosts, localhost and
     * this machine's name on 127.0.0.1, for {@code -Djdk.net.hosts.file}). Both stores' password is
     * {@value #STORE_PASSWORD}.
     */
    public static synchronized void prepare(File dir) throws IOException, InterruptedException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot make " + dir);
        File keyStore = new File(dir, KEY_STORE);
        File trustStore = new File(dir, TRUST_STORE);
        if (!keyStore.isFile() || !trustStore.isFile()) {
            File cert = new File(dir, "stand-in.crt");
            Files.deleteIfExists(keyStore.toPath());
            Files.deleteIfExists(trustStore.toPath());
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : HOSTS) san.append("dns:").append(host).append(',');
            san.append("dns:localhost,ip:127.0.0.1");
            keytool("-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Sign-in services stand-in", "-ext", san.toString(),
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "stand-in", "-file", cert.getPath(),
                    "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
            keytool("-importcert", "-noprompt", "-alias", "stand-in", "-file", cert.getPath(),
                    "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
        }
        // With jdk.net.hosts.file set, a name missing from the file does not resolve at all.
        StringBuilder hosts = new StringBuilder("# Written by stub.social.SocialStandIn.prepare: the sign-in services' hosts on this machine.\n");
        for (String host : HOSTS) hosts.append("127.0.0.1 ").append(host).append('\n');
        hosts.append("127.0.0.1 localhost\n");
        String self = machineName();
        if (self != null && !self.isEmpty() && !self.equals("localhost")) hosts.append("127.0.0.1 ").append(self).append('\n');
        Files.write(new File(dir, HOSTS_FILE).toPath(), hosts.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static String machineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            try {
                return new String(Files.readAllBytes(new File("/etc/hostname").toPath()), StandardCharsets.US_ASCII).trim();
            } catch (IOException ignored) {
                return null;
            }
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath());
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(Call.readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool " + args[0] + " failed: " + output);
    }

    /** {@code prepare [dir]}, or {@code [port] [dir]} to run the stand-in until stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("prepare")) {
            File dir = args.length > 1 ? new File(args[1]) : defaultDir();
            prepare(dir);
            System.out.println("stub.social: host and trust settings in " + dir.getAbsolutePath());
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = args.length > 1 ? new File(args[1]) : defaultDir();
        SocialStandIn standIn = new SocialStandIn(port, dir);
        standIn.begin();
        String d = dir.getAbsolutePath();
        System.out.println("stub.social: Graph API (" + FacebookGraph.HOST + ") and VK API (" + VkApi.HOST + ") on 127.0.0.1:" + port);
        System.out.println("  clients run with -Djdk.net.hosts.file=" + d + "/" + HOSTS_FILE + " -Djavax.net.ssl.trustStore=" + d + "/" + TRUST_STORE
                + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.println("  Facebook user " + FacebookGraph.USER_ID + " token " + FacebookGraph.TOKEN + "; VK user " + VkApi.USER_ID + " token " + VkApi.TOKEN);
        Thread.currentThread().join();
    }
}
