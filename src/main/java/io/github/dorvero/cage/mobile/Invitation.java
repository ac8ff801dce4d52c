/*
 * Parses and checks JSON that a user brings in, either a room invitation or a saved connection
 * file, reading at most 4096 bytes. An invitation must hold exactly id, client_token and
 * expires_at, with both tokens as 32-byte capability strings and an expiry in the future. A saved
 * file must hold exactly four fields with version 1. Its relay and pin pass through relay and pin
 * for normalizing.
 */
package io.github.dorvero.cage.mobile;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONObject;

final class Invitation {

    static final class Saved {
        final String relay;
        final String pin;
        final String lookup;

        Saved(JSONObject json) throws Exception {
            // Integer.valueOf(1).equals rejects a version written as 1.0 or as a string, and the
            // length check rejects extra fields.
            if (json.length() != 4 || !Integer.valueOf(1).equals(json.opt("version"))) {
                throw new IOException("连接文件版本无效。");
            }
            relay = relay(json.getString("relay"));
            pin = pin(json.getString("host_pin"));
            lookup = json.getString("lookup_token");
            if (!capability(lookup)) {
                throw new IOException("连接文件无效。");
            }
        }
    }

    static JSONObject read(InputStream stream) throws Exception {
        if (stream == null) {
            throw new IOException("无法读取邀请文件。");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (;;) {
            int read = stream.read(buffer);
            if (read == -1) {
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
            // The limit is checked before writing, so exactly 4096 bytes pass and one more byte
            // fails.
            if (output.size() + read > 4096) {
                throw new IOException("邀请文件过大。");
            }
            output.write(buffer, 0, read);
        }
    }

    static boolean capability(String value) {
        // 43 unpadded base64url characters carry 258 bits. Decoding to 32 bytes and re-encoding to
        // the same text rejects a last character with stray low bits set.
        if (!value.matches("[A-Za-z0-9_-]{43}")) {
            return false;
        }
        byte[] raw = Base64.decode(value, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        return raw.length == 32 && value.equals(Base64.encodeToString(raw, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
    }

    final String room;
    final String token;
    final Instant expiry;

    private Invitation(String room, String token, Instant expiry) {
        this.room = room;
        this.token = token;
        this.expiry = expiry;
    }

    static Invitation room(JSONObject json) throws Exception {
        String room = json.getString("id");
        String token = json.getString("client_token");
        Instant expiry = Instant.parse(json.getString("expires_at"));
        // A missing field already failed in getString, so the length check here catches extra
        // fields.
        if (json.length() != 3 || !capability(room) || !capability(token)
                || !expiry.isAfter(Instant.now())) {
            throw new IOException("邀请无效或已过期。");
        }
        return new Invitation(room, token, expiry);
    }

    static String relay(String value) throws Exception {
        URI input = new URI(value.trim());
        boolean valid = "https".equalsIgnoreCase(input.getScheme())
                && input.getHost() != null
                && input.getRawUserInfo() == null
                && input.getRawQuery() == null
                && input.getRawFragment() == null
                && (input.getRawPath().isEmpty() || input.getRawPath().equals("/"))
                && input.getPort() != 0
                && input.getPort() <= 65535;
        if (!valid) {
            throw new IllegalArgumentException("请填写 HTTPS 中继地址，地址中只保留主机和端口。");
        }
        return new URI("https", null, input.getHost(), input.getPort(), null, null, null)
                .toASCIIString();
    }

    static String pin(String value) {
        String trimmed = value.trim();
        if (trimmed.startsWith("sha256:")) {
            String encoded = trimmed.substring(7);
            try {
                byte[] raw = Base64.decode(encoded, Base64.NO_WRAP);
                // Only canonical padded standard base64 of 32 bytes passes, returned trimmed with
                // its sha256: prefix.
                if (raw.length == 32 && encoded.equals(Base64.encodeToString(raw, Base64.NO_WRAP))) {
                    return trimmed;
                }
            } catch (IllegalArgumentException ignored) {
                // Keep a single validation error for callers.
            }
        }
        throw new IllegalArgumentException("电脑指纹需要完整的 sha256: 值。");
    }
}
