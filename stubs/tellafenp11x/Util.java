// Stand-in for the Util object of "TellafenP11X.CertMgr" (no COM here): hashing with the JDK.
package tellafenp11x;

import java.security.MessageDigest;
import java.util.Base64;

public class Util {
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
}
