// Stand-in for the certificate object of "TellafenP11X.CertMgr" (no COM here): one X.509
// certificate of the token, read with the JDK.
package tellafenp11x;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

public class Certificate {
    private final X509Certificate cert;
    private final Device device;

    Certificate(X509Certificate cert, Device device) {
        this.cert = cert;
        this.device = device;
    }

    public String GetCertB64() throws Exception {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    public int Version() {
        return cert.getVersion();
    }

    public String GetSerialNumber() {
        return cert.getSerialNumber().toString(16);
    }

    public String GetSignMethod() {
        return cert.getSigAlgName();
    }

    /** item: C, S (the ST attribute), L, O, OU or CN; "" where the DN has none. */
    public String GetIssuerItem(String item) throws Exception {
        return item(cert.getIssuerX500Principal(), item);
    }

    public String GetSubjectItem(String item) throws Exception {
        return item(cert.getSubjectX500Principal(), item);
    }

    private static String item(X500Principal name, String item) throws Exception {
        String type = "S".equals(item) ? "ST" : item;
        for (Rdn rdn : new LdapName(name.getName()).getRdns()) {
            if (rdn.getType().equalsIgnoreCase(type)) {
                return rdn.getValue().toString();
            }
        }
        return "";
    }

    public Date NotBefore() {
        return cert.getNotBefore();
    }

    public Date NotAfter() {
        return cert.getNotAfter();
    }

    public boolean IsSignCert() {
        return usage(0) || usage(1);
    }

    public boolean IsEncryptCert() {
        return usage(2) || usage(3);
    }

    /** KeyUsage bit: 0 digitalSignature, 1 nonRepudiation, 2 keyEncipherment, 3 dataEncipherment. */
    private boolean usage(int bit) {
        boolean[] usage = cert.getKeyUsage();
        return usage != null && usage[bit];
    }

    public boolean IsRSACert() {
        return cert.getPublicKey() instanceof RSAPublicKey;
    }

    /** An EC key on the SM2 curve. */
    public boolean IsSM2Cert() {
        SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded());
        return GMObjectIdentifiers.sm2p256v1.equals(key.getAlgorithm().getParameters());
    }

    public boolean Logined() {
        return device.Logined();
    }

    public Device Device() {
        return device;
    }
}
