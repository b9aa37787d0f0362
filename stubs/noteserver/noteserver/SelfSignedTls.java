// Part of the stand-in of the NAS note server, for tests and local runs only (not the real product):
// the certificate of its https mode.
package noteserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The TLS side of the stand-in's https mode: a self-signed certificate for 127.0.0.1, made once
 * per JVM by the JDK's own keytool into a temporary PKCS12 store, and the server context over it.
 */
final class SelfSignedTls {
    private static final char[] PASSWORD = "noteserver".toCharArray();
    private static KeyStore sStore;

    private SelfSignedTls() {}

    static synchronized SSLContext context() throws IOException {
        try {
            KeyStore store = store();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            return tls;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static KeyStore store() throws Exception {
        if (sStore != null) return sStore;
        File dir = Files.createTempDirectory("noteserver-tls").toFile();
        File file = new File(dir, "selfsigned.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(),
                "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "noteserver",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1, O=Note stand-in", "-ext", "SAN=ip:127.0.0.1")
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("keytool failed to make the self-signed certificate");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD);
        }
        file.delete();
        dir.delete();
        sStore = store;
        return store;
    }
}
