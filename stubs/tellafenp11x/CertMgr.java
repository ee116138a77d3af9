// Stand-in for the COM component "TellafenP11X.CertMgr" (no COM and no USB key here): hands out
// the certificates and the device of the token that Device opens, once the licence is accepted.
package tellafenp11x;

import java.util.ArrayList;
import java.util.List;

public class CertMgr {
    /** Accepts no key until a test's own call names one. */
    private static String acceptedLicence;

    private String licence;

    /** A test's own call: the licence key that the stand-in accepts from then on. */
    public static void acceptLicence(String key) {
        acceptedLicence = key;
    }

    public void Licence(String key) {
        licence = key;
    }

    public int GetSignCertCount() throws Exception {
        return certs(true).size();
    }

    public Certificate GetSignCert(int index) throws Exception {
        return certs(true).get(index);
    }

    public Certificate GetCert(int index) throws Exception {
        return SelectDevice().certs().get(index);
    }

    /** The picker of the component: the stand-in takes the first certificate. */
    public Certificate SelectCert() throws Exception {
        return GetCert(0);
    }

    public Certificate SelectSignCert() throws Exception {
        return certs(true).get(0);
    }

    public Certificate SelectEncryptCert() throws Exception {
        return certs(false).get(0);
    }

    public Device SelectDevice() throws Exception {
        checkLicence();
        return Device.open();
    }

    public Pkcs7 CreatePkcs7() throws Exception {
        return new Pkcs7(SelectDevice());
    }

    public Util Util() {
        checkLicence();
        return new Util();
    }

    private void checkLicence() {
        if (acceptedLicence == null || !acceptedLicence.equals(licence)) {
            throw new IllegalStateException("licence refused");
        }
    }

    /** The signing certificates, or the encryption certificates. */
    private List<Certificate> certs(boolean sign) throws Exception {
        List<Certificate> certs = new ArrayList<Certificate>();
        for (Certificate cert : SelectDevice().certs()) {
            if (sign ? cert.IsSignCert() : cert.IsEncryptCert()) {
                certs.add(cert);
            }
        }
        return certs;
    }
}
