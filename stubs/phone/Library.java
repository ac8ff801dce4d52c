/*
 * Replacement of the app's native Go library behind branorix.Branorix and branorix.Client, as
 * Robolectric shadows of their native methods (robolectric.properties names them). It talks to the
 * computer and relay stand-in (stubs/computer) over plain HTTP on 127.0.0.1, which stands for the
 * relay's https: the https address that the app keeps is read as http on the same host and port.
 */
package phone;

import android.net.Uri;

import branorix.Branorix;
import branorix.Client;
import branorix.DeviceSigner;

import com.sun.net.httpserver.HttpServer;

import computer.Computer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class Library {
    private Library() {}

    /** Posts JSON to the relay at an https address, read as plain HTTP on 127.0.0.1. */
    static JSONObject post(String relay, String path, JSONObject body) throws Exception {
        Uri address = Uri.parse(relay);
        if (!"127.0.0.1".equals(address.getHost())) throw new IllegalArgumentException(relay);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + address.getPort() + path).openConnection();
        connection.setDoOutput(true);
        connection.setConnectTimeout(5000);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) {
            throw new SecurityException("relay refused " + path);
        }
        try (InputStream input = connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The phone presents its key and a signature over a fresh challenge; the computer's answer
     * must carry the key of the given pin and a proof over the same challenge.
     */
    static JSONObject handshake(String relay, String path, JSONObject request, String pin,
                                DeviceSigner device) throws Exception {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        request.put("key", Base64.getEncoder().encodeToString(device.publicKeyDER()))
                .put("challenge", Base64.getEncoder().encodeToString(challenge))
                .put("signature", Base64.getEncoder().encodeToString(device.signSHA256(
                        MessageDigest.getInstance("SHA-256").digest(challenge))));
        JSONObject reply = post(relay, path, request);
        byte[] key = Base64.getDecoder().decode(reply.getString("key"));
        if (!Computer.pin(key).equals(pin) || !Computer.verify(key, challenge,
                Base64.getDecoder().decode(reply.getString("proof")))) {
            throw new SecurityException("the computer does not hold the key of its fingerprint");
        }
        return reply;
    }

    static Client client(String relay, JSONObject reply) throws Exception {
        Client client = new Client();
        ShadowClient session = Shadow.extract(client);
        session.relay = relay;
        session.session = reply.getString("session");
        return client;
    }

    @Implements(value = Branorix.class, isInAndroidSdk = false)
    public static class ShadowBranorix {
        @Implementation
        protected static void _init() {}

        @Implementation
        protected static String defaultRelay() {
            return "https://127.0.0.1:" + Computer.defaultPort();
        }

        @Implementation
        protected static String fingerprint(DeviceSigner signer) throws Exception {
            return Computer.pin(signer.publicKeyDER());
        }

        @Implementation
        protected static String pair(String payload, String relay, DeviceSigner device)
                throws Exception {
            String[] parts = payload.trim().split(":", 3);
            if (parts.length != 3 || !parts[0].equals("CAGE1")) {
                throw new IllegalArgumentException("not a pairing code");
            }
            JSONObject reply = handshake(relay, "/pair",
                    new JSONObject().put("secret", parts[1]), parts[2], device);
            return new JSONObject().put("version", 1).put("relay", relay)
                    .put("host_pin", parts[2])
                    .put("lookup_token", reply.getString("lookup_token")).toString();
        }

        @Implementation
        protected static Client openSaved(String relay, String lookup, String pin,
                                          DeviceSigner device) throws Exception {
            return client(relay, handshake(relay, "/session",
                    new JSONObject().put("lookup_token", lookup), pin, device));
        }

        @Implementation
        protected static Client open(String relay, String room, String clientToken, String pin,
                                     DeviceSigner device) throws Exception {
            return client(relay, handshake(relay, "/session", new JSONObject()
                    .put("room", room).put("client_token", clientToken), pin, device));
        }
    }

    @Implements(value = Client.class, isInAndroidSdk = false)
    public static class ShadowClient {
        private static final AtomicInteger REFNUMS = new AtomicInteger();
        String relay;
        String session;
        /**
         * The generated binding's __New builds a Go object and returns its reference number, while
         * this stub only counts upward; a Client's relay and session live in the fields below
         * instead.
         */
        private HttpServer server;

        @Implementation
        protected static int __New() {
            return REFNUMS.incrementAndGet();
        }

        @Implementation
        protected void reportDevice(String deviceId, String deviceName) {
            try {
                post(relay, "/report", new JSONObject().put("session", session)
                        .put("id", deviceId).put("name", deviceName));
            } catch (Exception ignored) {
                // The binding returns no error here, as the Go method reports none.
            }
        }

        /** Serves the folder, and the computer's sessions at /sessions, on a free local port. */
        @Implementation
        protected String startUI(String folder) throws Exception {
            File root = new File(folder).getCanonicalFile();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                int code = 200;
                try {
                    if (path.equals("/sessions")) {
                        body = post(relay, "/sessions", new JSONObject().put("session", session))
                                .toString().getBytes(StandardCharsets.UTF_8);
                    } else {
                        File file = new File(root, path.equals("/") ? "index.html" : path)
                                .getCanonicalFile();
                        if (!file.toPath().startsWith(root.toPath())) throw new SecurityException();
                        body = Files.readAllBytes(file.toPath());
                    }
                } catch (Exception missing) {
                    code = 404;
                    body = new byte[0];
                }
                exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            });
            server.start();
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Implementation
        protected void close() throws Exception {
            if (server != null) server.stop(0);
            post(relay, "/close", new JSONObject().put("session", session));
        }
    }
}
