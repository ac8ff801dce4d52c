/*
 * Stand-ins for the phone's own parts that Robolectric lacks, named once in robolectric.properties:
 * this Application registers an "AndroidKeyStore" JCA provider (keys live as long as the stand-in
 * phone; making keys, signing and AES-GCM run on the providers the runtime already has); the
 * shadows below give ScanActivity a camera that can fail and a valid preview surface, and give the
 * WebView the message listener feature, keeping the listener that the app registers.
 */
package phone;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

public class Device extends Application {
    /** Keys by alias: a KeyPair for EC, a SecretKey for AES. */
    static final Map<String, Object> KEYS = new ConcurrentHashMap<>();
    static boolean cameraBroken;
    static final Map<WebView, WebViewCompat.WebMessageListener> LISTENERS = new WeakHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreProvider());
    }

    public static final class KeyStoreProvider extends Provider {
        public KeyStoreProvider() {
            super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyPairGenerator.EC", PairGenerator.class.getName());
            put("KeyGenerator.AES", AesGenerator.class.getName());
        }
    }

    /** A certificate that only carries the public key, as the keystore's self-signed one does. */
    static Certificate certificate(PublicKey key) {
        // getEncoded gives the key's X.509 public key encoding rather than a certificate, and
        // verify always throws, unlike the keystore's self-signed certificate.
        return new Certificate("X.509") {
            @Override public byte[] getEncoded() { return key.getEncoded(); }
            @Override public void verify(PublicKey other) { throw new UnsupportedOperationException(); }
            @Override public void verify(PublicKey other, String provider) { verify(other); }
            @Override public String toString() { return "AndroidKeyStore certificate"; }
            @Override public PublicKey getPublicKey() { return key; }
        };
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object value = KEYS.get(alias);
            // The private key is a plain JDK key whose getEncoded gives its bytes, unlike an
            // Android Keystore key, which gives null.
            return value instanceof KeyPair ? ((KeyPair) value).getPrivate() : (Key) value;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Object value = KEYS.get(alias);
            return value instanceof KeyPair ? certificate(((KeyPair) value).getPublic()) : null;
        }

        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Importing keys throws here, while Android Keystore accepts imported key entries.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    /** Makes a key on the JDK's provider and keeps it under the spec's alias. */
    static <T> T keep(KeyGenParameterSpec spec, java.util.concurrent.Callable<T> make) {
        try {
            T key = make.call();
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        } catch (Exception failed) {
            throw new IllegalStateException(failed);
        }
    }

    public static final class PairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            return keep(spec, () -> {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // Only the spec's alias and algorithm parameters are used. Purposes, digests and
                // authentication settings are not enforced, unlike Android Keystore.
                generator.initialize(spec.getAlgorithmParameterSpec());
                return generator.generateKeyPair();
            });
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            engineInit(random);
        }

        @Override protected SecretKey engineGenerateKey() {
            return keep(spec, () -> {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // Only the key size is used, so block modes, padding and the randomized-encryption
                // rule are not enforced on this key.
                generator.init(spec.getKeySize());
                return generator.generateKey();
            });
        }
    }

    /** The phone's camera: Robolectric's, with a preview size, and failing when broken. */
    @Implements(Camera.class)
    public static class CameraStandIn extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            if (cameraBroken) throw new RuntimeException("Fail to connect to camera service");
            Camera camera = ShadowCamera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(640, 480);
            camera.setParameters(parameters);
            return camera;
        }
    }

    /** A preview surface that is valid, as the window's surface is once shown. */
    @Implements(android.view.SurfaceView.class)
    public static class SurfaceStandIn extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override public Surface getSurface() { return surface; }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class FeatureStandIn {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            // Every other feature reports unsupported, unlike the library, which asks the
            // installed WebView.
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
    public static class WebViewCompatStandIn {
        @Implementation
        protected static void addWebMessageListener(WebView view, String name,
                                                    Set<String> origins,
                                                    WebViewCompat.WebMessageListener listener) {
            // The name and allowed origins are ignored, so no origin filtering happens, unlike the
            // library.
            LISTENERS.put(view, listener);
        }
    }

    static Uri origin(String url) {
        Uri address = Uri.parse(url);
        return Uri.parse(address.getScheme() + "://" + address.getAuthority());
    }
}
