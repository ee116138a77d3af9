// Stand-in for the certificate object of "TellafenP11X.CertMgr" (no COM here): one X.509
// certificate of the token, read with the JDK.
package tellafenp11x;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import javax.crypto.Cipher;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import java.security.Signature;
import java.security.SignatureException;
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

    /** RSA PKCS#1 v1.5 with the public key; base64 out. */
    public String EncryptText(String text) throws Exception {
        return Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, text.getBytes("UTF-8")));
    }

    public String EncryptB64(String b64) throws Exception {
        return Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, Base64.getDecoder().decode(b64)));
    }

    /** With the private key; needs a login. */
    public String DecryptText(String b64) throws Exception {
        return new String(rsa(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(b64)), "UTF-8");
    }

    public String DecryptB64(String b64) throws Exception {
        return Base64.getEncoder().encodeToString(rsa(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(b64)));
    }

    private byte[] rsa(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(mode, cert.getPublicKey());
        } else {
            cipher.init(mode, device.privateKey(cert));
        }
        return cipher.doFinal(data);
    }

    /** With the private key; needs a login. */
    public String SignText(String text, int alg) throws Exception {
        Signature signature = signature(alg);
        signature.initSign(device.privateKey(cert));
        signature.update(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** True, or SignatureException when the signature does not verify. */
    public boolean VerifySignatureText(String text, String signatureB64, int alg) throws Exception {
        Signature signature = signature(alg);
        signature.initVerify(cert);
        signature.update(text.getBytes("UTF-8"));
        if (!signature.verify(Base64.getDecoder().decode(signatureB64))) {
            throw new SignatureException("the signature does not verify");
        }
        return true;
    }

    private static Signature signature(int alg) throws Exception {
        return Signature.getInstance(Util.digest(alg).replace("-", "") + "withRSA");
    }
}
