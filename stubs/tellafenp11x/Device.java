// Stand-in for the USB key of "TellafenP11X.CertMgr" (no device here): the PKCS#12 file named by
// the system property p11.token; its key entries' certificates, in alias order, are the key's
// certificates and its PIN opens their private keys. Its state lasts as long as the JVM.
package tellafenp11x;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Device {
    private static final int PIN_TRIES = 6;
    private static final Map<File, Device> DEVICES = new HashMap<File, Device>();

    private final File file;
    private final KeyStore store = KeyStore.getInstance("PKCS12");
    private final List<String> aliases = new ArrayList<String>();
    private final List<Certificate> certs = new ArrayList<Certificate>();
    private int retryTime = PIN_TRIES;
    /** The PIN while logged in, else null. */
    private char[] pin;
    /** The key pairs that GenerateKey made, by name. */
    private final Map<String, KeyPair> keys = new HashMap<String, KeyPair>();
    private long lastHandle;

    private Device(File file) throws Exception {
        this.file = file;
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, null);
        } finally {
            in.close();
        }
        for (String alias : new TreeSet<String>(Collections.list(store.aliases()))) {
            if (store.isKeyEntry(alias)) {
                aliases.add(alias);
                certs.add(new Certificate((X509Certificate) store.getCertificate(alias), this));
            }
        }
    }

    /** The device whose token file p11.token names. */
    static synchronized Device open() throws Exception {
        String path = System.getProperty("p11.token");
        if (path == null || !new File(path).isFile()) {
            throw new IllegalStateException("no device: " + path);
        }
        File file = new File(path).getCanonicalFile();
        if (!DEVICES.containsKey(file)) {
            DEVICES.put(file, new Device(file));
        }
        return DEVICES.get(file);
    }

    List<Certificate> certs() {
        return certs;
    }

    private void checkLogin() {
        if (pin == null) {
            throw new IllegalStateException("not logged in");
        }
    }

    /** The private key of one of this device's certificates; needs a login. */
    PrivateKey privateKey(X509Certificate cert) throws Exception {
        checkLogin();
        return (PrivateKey) store.getKey(store.getCertificateAlias(cert), pin);
    }

    public String Name() {
        return file.getName();
    }

    public String SN() throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
        return String.format("%040x", new BigInteger(1, sha1)).substring(0, 16);
    }

    public boolean IsOnline() {
        return true;
    }

    public boolean Logined() {
        return pin != null;
    }

    public boolean SupportIeProtectedMode() {
        return false;
    }

    public long FreeSpace() {
        return file.getUsableSpace();
    }

    public boolean RequireLogin() {
        return true;
    }

    public boolean IsPinLocked() {
        return retryTime == 0;
    }

    public int RetryTime() {
        return retryTime;
    }

    public String DeviceType() {
        return "PKCS12";
    }

    public void Login(String pin) throws Exception {
        if (IsPinLocked()) {
            throw new IllegalStateException("PIN locked");
        }
        try {
            for (String alias : aliases) {
                store.getKey(alias, pin.toCharArray());
            }
        } catch (GeneralSecurityException e) {
            retryTime--;
            throw new IllegalStateException("wrong PIN, " + retryTime + " tries left");
        }
        retryTime = PIN_TRIES;
        this.pin = pin.toCharArray();
    }

    public void Logout() {
        pin = null;
    }

    /** A new RSA key pair kept under name: alg 1 is 1024 bits, 2 is 2048; needs a login. */
    public long GenerateKey(String name, int alg) throws Exception {
        checkLogin();
        if (alg != 1 && alg != 2) {
            throw new IllegalArgumentException("unknown key algorithm " + alg);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(alg * 1024);
        keys.put(name, generator.generateKeyPair());
        return ++lastHandle;
    }
}
