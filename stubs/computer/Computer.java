/*
 * Stand-in for the user's computer and the relay in front of it: both are servers that command
 * other machines, so this one plain program plays them on this machine. It listens on 127.0.0.1 at
 * the port of the default relay setting (cage.relay.port / CAGE_RELAY_PORT), where plain HTTP
 * stands for the relay's https. It keeps a P-256 host key in a file, pairs phones by one-time
 * codes, trusts phones by fingerprint, opens sessions for trusted phones or one-time room
 * invitations, and answers the workspace's sessions from a JSON file named on its command line.
 *
 * Start: Computer SESSIONS.json [KEY_FILE], then type code, trust FINGERPRINT, connection FILE,
 * invite FILE [SECONDS], devices or quit.
 */
package computer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class Computer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpServer server;
    private final KeyPair host;
    private final File sessionsFile;
    public final int port;
    public final String pin;
    private final Map<String, Instant> codes = new LinkedHashMap<>();
    private final Set<String> trusted = new LinkedHashSet<>();
    private final Map<String, String> lookups = new LinkedHashMap<>();
    private final Map<String, String[]> rooms = new LinkedHashMap<>();
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private String lastTrusted;

    /** The relay port setting that the phone's default relay names as well. */
    public static int defaultPort() {
        String value = System.getProperty("cage.relay.port", System.getenv("CAGE_RELAY_PORT"));
        return value == null ? 47300 : Integer.parseInt(value);
    }

    /** The fingerprint format of the app: sha256: and padded base64 of SHA-256 over the DER key. */
    public static String pin(byte[] der) throws Exception {
        return "sha256:" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(der));
    }

    /** A signature over SHA-256 of the message, as DeviceSigner.signSHA256 makes over its digest. */
    public static boolean verify(byte[] der, byte[] message, byte[] signature) throws Exception {
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(key);
        check.update(message);
        try {
            return check.verify(signature);
        } catch (java.security.SignatureException malformed) {
            return false;
        }
    }

    /** 32 random bytes as 43 base64url characters, the capability form that the app accepts. */
    static String token() {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }

    public Computer(int port, File keyFile, File sessionsFile) throws Exception {
        this.sessionsFile = sessionsFile;
        host = hostKey(keyFile);
        pin = pin(host.getPublic().getEncoded());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    private static KeyPair hostKey(File file) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC");
        if (file.exists()) {
            String[] lines = Files.readString(file.toPath()).trim().split("\n");
            return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(lines[0]))), factory.generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(lines[1]))));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        Files.writeString(file.toPath(), Base64.getEncoder().encodeToString(
                pair.getPublic().getEncoded()) + "\n" + Base64.getEncoder().encodeToString(
                pair.getPrivate().getEncoded()) + "\n");
        return pair;
    }

    public String relay() {
        return "https://127.0.0.1:" + port;
    }

    /** A one-time pairing code, valid five minutes: the secret and this computer's fingerprint. */
    public synchronized String code() {
        String secret = token();
        codes.put(secret, Instant.now().plus(5, ChronoUnit.MINUTES));
        return "CAGE1:" + secret + ":" + pin;
    }

    public synchronized void trust(String phone) {
        trusted.add(phone.trim());
        lastTrusted = phone.trim();
    }

    /** A connection file (version 1) for the phone trusted last. */
    public synchronized void connection(File file) throws Exception {
        if (lastTrusted == null) throw new IllegalStateException("no trusted phone");
        String lookup = token();
        lookups.put(lookup, lastTrusted);
        Files.writeString(file.toPath(), new JSONObject().put("version", 1).put("relay", relay())
                .put("host_pin", pin).put("lookup_token", lookup).toString());
    }

    /** A one-time room invitation, valid the given seconds. */
    public synchronized void invite(File file, long seconds) throws Exception {
        String id = token();
        String token = token();
        Instant expiry = Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS);
        rooms.put(id, new String[] {token, expiry.toString()});
        Files.writeString(file.toPath(), new JSONObject().put("id", id)
                .put("client_token", token).put("expires_at", expiry.toString()).toString());
    }

    public synchronized String devices() {
        StringBuilder out = new StringBuilder();
        for (String phone : trusted) {
            out.append("trusted ").append(phone).append("  ")
                    .append(names.getOrDefault(phone, "")).append('\n');
        }
        for (Map.Entry<String, String> session : sessions.entrySet()) {
            out.append("session ").append(session.getKey(), 0, 8).append("  ")
                    .append(names.getOrDefault(session.getValue(), session.getValue()))
                    .append('\n');
        }
        return out.toString();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        int code = 200;
        String body;
        try {
            JSONObject request = new JSONObject(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = answer(exchange.getRequestURI().getPath(), request);
        } catch (Exception refused) {
            code = 403;
            body = JSONObject.quote(String.valueOf(refused.getMessage()));
        }
        try (OutputStream output = exchange.getResponseBody()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            output.write(bytes);
        } catch (Exception ignored) {
        }
    }

    private synchronized String answer(String path, JSONObject request) throws Exception {
        if (path.equals("/pair") || path.equals("/session")) {
            byte[] key = Base64.getDecoder().decode(request.getString("key"));
            byte[] challenge = Base64.getDecoder().decode(request.getString("challenge"));
            if (!verify(key, challenge, Base64.getDecoder().decode(
                    request.getString("signature")))) {
                throw new SecurityException("bad signature");
            }
            String phone = pin(key);
            JSONObject reply = new JSONObject().put("key",
                    Base64.getEncoder().encodeToString(host.getPublic().getEncoded()));
            Signature proof = Signature.getInstance("SHA256withECDSA");
            proof.initSign(host.getPrivate());
            proof.update(challenge);
            reply.put("proof", Base64.getEncoder().encodeToString(proof.sign()));
            if (path.equals("/pair")) {
                Instant expiry = codes.remove(request.getString("secret"));
                if (expiry == null || !expiry.isAfter(Instant.now())) {
                    throw new SecurityException("unknown, used or expired code");
                }
                trust(phone);
                String lookup = token();
                lookups.put(lookup, phone);
                return reply.put("lookup_token", lookup).toString();
            }
            if (request.has("lookup_token")) {
                if (!phone.equals(lookups.get(request.getString("lookup_token")))
                        || !trusted.contains(phone)) {
                    throw new SecurityException("unknown lookup or untrusted phone");
                }
            } else {
                String[] room = rooms.remove(request.getString("room"));
                if (room == null || !room[0].equals(request.getString("client_token"))
                        || !Instant.parse(room[1]).isAfter(Instant.now())) {
                    throw new SecurityException("unknown, used or expired invitation");
                }
            }
            String session = token();
            sessions.put(session, phone);
            return reply.put("session", session).toString();
        }
        String phone = sessions.get(request.getString("session"));
        if (phone == null) throw new SecurityException("no such session");
        switch (path) {
            case "/report":
                names.put(phone, request.getString("name") + " (" + request.getString("id") + ")");
                return "{}";
            case "/sessions":
                return Files.readString(sessionsFile.toPath());
            case "/close":
                sessions.remove(request.getString("session"));
                return "{}";
            default:
                throw new IllegalArgumentException("unknown request");
        }
    }

    public static void main(String[] args) throws Exception {
        Computer computer = new Computer(defaultPort(), new File(args.length > 1
                ? args[1] : "cage-computer.key"), new File(args[0]));
        System.out.println("电脑指纹 " + computer.pin + "  中继 " + computer.relay());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in,
                StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "code": System.out.println(computer.code()); break;
                    case "trust": computer.trust(words[1]); System.out.println("trusted"); break;
                    case "connection":
                        computer.connection(new File(words[1]));
                        System.out.println("wrote " + words[1]);
                        break;
                    case "invite":
                        computer.invite(new File(words[1]),
                                words.length > 2 ? Long.parseLong(words[2]) : 600);
                        System.out.println("wrote " + words[1]);
                        break;
                    case "devices": System.out.print(computer.devices()); break;
                    case "quit": computer.stop(); System.exit(0); break;
                    case "": break;
                    default: System.out.println("commands: code, trust FINGERPRINT, "
                            + "connection FILE, invite FILE [SECONDS], devices, quit");
                }
            } catch (Exception failed) {
                System.out.println("error: " + failed.getMessage());
            }
        }
        computer.stop();
    }
}
