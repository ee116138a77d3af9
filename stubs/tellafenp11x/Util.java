// Stand-in for the Util object of "TellafenP11X.CertMgr" (no COM here): hashing and file
// encryption (AES-256-GCM, a random 12-byte IV at the head of the encrypted file) with the JDK.
package tellafenp11x;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

public class Util {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV = 12;

    /** The digest of an algorithm code: 1 SHA-1, 2 SHA-256. */
    static String digest(int alg) {
        switch (alg) {
            case 1:
                return "SHA-1";
            case 2:
                return "SHA-256";
            default:
                throw new IllegalArgumentException("unknown algorithm " + alg);
        }
    }

    public String HashText(String text, int alg) throws Exception {
        byte[] hash = MessageDigest.getInstance(digest(alg)).digest(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(hash);
    }

    public String GenerateFileKeyB64() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    public void EncryptFile(String keyB64, String src, String des) throws Exception {
        byte[] iv = new byte[IV];
        RANDOM.nextBytes(iv);
        byte[] plain = Files.readAllBytes(Paths.get(src));
        Cipher cipher = aesGcm(Cipher.ENCRYPT_MODE, keyB64, iv);
        byte[] out = Arrays.copyOf(iv, IV + cipher.getOutputSize(plain.length));
        cipher.doFinal(plain, 0, plain.length, out, IV);
        Files.write(Paths.get(des), out);
    }

    /** A wrong key fails the GCM tag check. */
    public void DecryptFile(String keyB64, String src, String des) throws Exception {
        byte[] in = Files.readAllBytes(Paths.get(src));
        Cipher cipher = aesGcm(Cipher.DECRYPT_MODE, keyB64, Arrays.copyOf(in, IV));
        Files.write(Paths.get(des), cipher.doFinal(in, IV, in.length - IV));
    }

    private static Cipher aesGcm(int mode, String keyB64, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(keyB64), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
