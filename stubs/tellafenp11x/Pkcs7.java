// Stand-in for the Pkcs7 object of "TellafenP11X.CertMgr" (no COM here): a PKCS#7 (CMS)
// EnvelopedData made and opened by BouncyCastle's bcpkix.
package tellafenp11x;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class Pkcs7 {
    private final Device device;
    private final List<X509Certificate> recipients = new ArrayList<X509Certificate>();

    Pkcs7(Device device) {
        this.device = device;
    }

    public void AddRecipientCert(String certB64) throws Exception {
        byte[] der = Base64.getDecoder().decode(certB64);
        recipients.add((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der)));
    }

    /** type 1 = AES-128-CBC, 2 = AES-256-CBC; base64 DER out. */
    public String EnvelopText(String text, int type) throws Exception {
        if (type != 1 && type != 2) {
            throw new IllegalArgumentException("unknown envelope type " + type);
        }
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        for (X509Certificate cert : recipients) {
            generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
        }
        JceCMSContentEncryptorBuilder encryptor =
                new JceCMSContentEncryptorBuilder(type == 1 ? CMSAlgorithm.AES128_CBC : CMSAlgorithm.AES256_CBC);
        CMSEnvelopedData envelope = generator.generate(
                new CMSProcessableByteArray(text.getBytes("UTF-8")), encryptor.build());
        return Base64.getEncoder().encodeToString(envelope.getEncoded());
    }

    /** Opened with the device's private key of an added recipient; needs a login. */
    public String UnEnvelopText(String envelopeB64) throws Exception {
        CMSEnvelopedData envelope = new CMSEnvelopedData(Base64.getDecoder().decode(envelopeB64));
        for (X509Certificate cert : recipients) {
            RecipientInformation recipient = envelope.getRecipientInfos().get(new JceKeyTransRecipientId(cert));
            if (recipient != null) {
                byte[] text = recipient.getContent(new JceKeyTransEnvelopedRecipient(device.privateKey(cert)));
                return new String(text, "UTF-8");
            }
        }
        throw new IllegalArgumentException("no added recipient can open the envelope");
    }
}
