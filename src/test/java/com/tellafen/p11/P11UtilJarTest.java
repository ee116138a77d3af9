/*
 * Tests P11UtilJar's calls against the stub CertMgr. Before all tests, make-token.sh builds a
 * PKCS#12 token with a known PIN in a temp directory, and p11.token is pointed at that token.
 * Before each test, the stub is told which licence key to accept, and a fresh P11UtilJar is made
 * and logged out. The stub Device keeps one object per token file for the whole JVM, so login
 * state, PIN tries and key handles carry over from test to test. Failed component calls arrive as
 * ComFailException, which most negative checks expect.
 */
package com.tellafen.p11;

import com.jacob.com.ComFailException;
import com.jacob.com.Variant;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import tellafenp11x.CertMgr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs of P11UtilJar on a token made by stubs/make-token.sh, through the stand-in in stubs/. */
class P11UtilJarTest {
    /**
     * make-token.sh receives this PIN (see makeToken), and Login succeeds only with it.
     */
    static final String PIN = "123456";

    /**
     * The field is static, so JUnit shares one directory with every test in the class: the token
     * made once in makeToken stays there, and the file tests write next to it.
     */
    @TempDir
    static Path dir;
    /**
     * A test that repoints p11.token must restore it to this path, or later tests lose the token.
     */
    static File token;

    P11UtilJar p11;

    @BeforeAll
    static void makeToken() throws Exception {
        // The script gets the token path and PIN. Its combined output goes to make-token.log in
        // the temp directory, so a non-zero exit can be traced there.
        token = dir.resolve("token.p12").toFile();
        Process make = new ProcessBuilder("bash", "stubs/make-token.sh", token.getPath(), PIN)
                .redirectErrorStream(true).redirectOutput(dir.resolve("make-token.log").toFile()).start();
        assertEquals(0, make.waitFor());
        // The stub Device reads this property on every open, so from here on each component call
        // uses this token for the rest of the JVM.
        System.setProperty("p11.token", token.getPath());
    }

    @BeforeEach
    void connect() throws Exception {
        // A test's own call: the stand-in accepts the licence that P11UtilJar writes.
        CertMgr.acceptLicence("YOUR_LICENCE_KEY");
        p11 = new P11UtilJar();
        // Without this call, a login left by an earlier test would persist, because the stub
        // caches one Device per canonical token file. Checks that a call fails without login would
        // then pass the wrong way.
        p11.Logout();
    }

    /**
     * The maps hold Variant values keyed by member name. An absent key gives null here, and the
     * following getter call then throws NullPointerException.
     */
    static Variant v(Map<String, Object> map, String key) {
        return (Variant) map.get(key);
    }

    /**
     * The expected field values come from the certificate rebuilt from its own base64 DER, not
     * from fixed strings.
     */
    static X509Certificate x509(Map<String, Object> map) throws Exception {
        byte[] der = Base64.getDecoder().decode((String) map.get("GetCertB64"));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    @Test
    void connectCreatesTheComponentWhoseCallsNeedTheLicence() throws Exception {
        // The token holds exactly one signing certificate.
        P11UtilJar other = new P11UtilJar();
        assertEquals(1, other.GetCertCount());
        // The stub compares the instance's licence with the accepted key on each SelectDevice
        // call. Changing the key after creation therefore breaks later calls; the next test's
        // connect sets it back.
        CertMgr.acceptLicence("ANOTHER_KEY");
        assertThrows(ComFailException.class, other::SelectDevice);
    }

    @Test
    void getCertCountCountsSigningCertificatesAndIsZeroWithoutToken() throws Exception {
        assertEquals(1, p11.GetCertCount());
        // The stub Device throws for a path that is not a file. The expected 0 therefore means
        // GetCertCount reports a missing token as no certificates rather than failing.
        System.setProperty("p11.token", new File(dir.toFile(), "missing.p12").getPath());
        try {
            assertEquals(0, p11.GetCertCount());
        } finally {
            System.setProperty("p11.token", token.getPath());
        }
    }

    @Test
    void getSignCertReadsEachFieldFromTheSigningCertificate() throws Exception {
        Map<String, Object> cert = p11.GetSignCert(0);
        X509Certificate x509 = x509(cert);
        assertEquals(x509.getVersion(), v(cert, "Version").getInt());
        // This is lowercase hex with no leading zeros, as BigInteger.toString(16) gives.
        assertEquals(x509.getSerialNumber().toString(16), v(cert, "GetSerialNumber").getString());
        assertEquals("SHA256withRSA", v(cert, "GetSignMethod").getString());
        assertEquals("CN", v(cert, "GetIssuerItem-C").getString());
        assertEquals("Beijing", v(cert, "GetIssuerItem-S").getString());
        assertEquals("Beijing", v(cert, "GetIssuerItem-L").getString());
        assertEquals("Example CA Ltd", v(cert, "GetIssuerItem-O").getString());
        assertEquals("Certificate Services", v(cert, "GetIssuerItem-OU").getString());
        assertEquals("Example Test CA", v(cert, "GetIssuerItem-CN").getString());
        assertEquals("Example Holder Ltd", v(cert, "GetSubjectItem-O").getString());
        assertEquals("Finance", v(cert, "GetSubjectItem-OU").getString());
        assertEquals("Zhang San", v(cert, "GetSubjectItem-CN").getString());
        // Exact equality needs the time to fall on local midnight, because getDate adds the
        // default zone's offset and keeps the time of day as a fraction. The two dates lie 82523 -
        // 46023 = 36500 days apart.
        assertEquals(46023.0, v(cert, "NotBefore").getDate());
        assertEquals(82523.0, v(cert, "NotAfter").getDate());
        assertTrue(v(cert, "IsSignCert").getBoolean());
        assertFalse(v(cert, "IsEncryptCert").getBoolean());
        // Index 1 is past the single signing certificate. The stub's list lookup throws, and the
        // failure surfaces as ComFailException.
        assertThrows(ComFailException.class, () -> p11.GetSignCert(1));
    }

    @Test
    void getCertGivesEitherKindWithItsDevice() throws Exception {
        // GetCert indexes every key entry in alias order: 0 is the signing certificate and 1 the
        // encryption one.
        assertTrue(v(p11.GetCert(0), "IsSignCert").getBoolean());
        Map<String, Object> cert = p11.GetCert(1);
        assertTrue(v(cert, "IsEncryptCert").getBoolean());
        assertFalse(v(cert, "IsSignCert").getBoolean());
        assertTrue(v(cert, "IsRSACert").getBoolean());
        assertFalse(v(cert, "IsSM2Cert").getBoolean());
        // This is false because connect logged out before the test.
        assertFalse(v(cert, "Logined").getBoolean());
        assertEquals("token.p12", v(cert, "Name").getString());
        assertEquals("PKCS12", v(cert, "DeviceType").getString());
        // 6 is the stub's full try count. It is 6 here because the wrong-PIN test ends with a
        // correct login, which resets the count.
        assertEquals(6, v(cert, "RetryTime").getInt());
        assertThrows(ComFailException.class, () -> p11.GetCert(2));
    }

    @Test
    void selectCertGivesTheFirstCertificateWithTheHoldersCountry() throws Exception {
        Map<String, Object> cert = p11.SelectCert();
        // The stub's picker takes certificate 0, so both calls must give the same DER.
        assertEquals(p11.GetCert(0).get("GetCertB64"), cert.get("GetCertB64"));
        assertEquals("CN", v(cert, "GetSubjectItem-C").getString());
        assertEquals("Zhang San", v(cert, "GetSubjectItem-CN").getString());
    }

    @Test
    void getCertNotAfterIsAnOleAutomationDate() throws Exception {
        // This is the same OLE Automation value as NotAfter in getSignCert…, returned as a plain
        // double.
        assertEquals(82523.0, p11.GetCertNotAfter());
    }

    @Test
    void selectDeviceReadsTheTokenAndItsState() throws Exception {
        Map<String, Object> device = p11.SelectDevice();
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(token.toPath()));
        // The SN is recomputed the stub's way: the SHA-1 is formatted as 40 zero-padded hex
        // digits, so leading zero bytes keep their place, and the first 16 are taken.
        assertEquals(String.format("%040x", new BigInteger(1, sha1)).substring(0, 16), v(device, "SN").getString());
        assertTrue(v(device, "IsOnline").getBoolean());
        assertFalse(v(device, "Logined").getBoolean());
        assertFalse(v(device, "SupportIeProtectedMode").getBoolean());
        // This is the usable space of the token's volume, so it is positive on any writable temp
        // directory.
        assertTrue(v(device, "FreeSpace").getLong() > 0);
        assertTrue(v(device, "RequireLogin").getBoolean());
        assertFalse(v(device, "IsPinLocked").getBoolean());
        assertEquals(6, v(device, "RetryTime").getInt());
        assertEquals("PKCS12", v(device, "DeviceType").getString());
    }

    @Test
    void loginTakesThePinAndAWrongOneCostsATry() throws Exception {
        // A wrong PIN gives false rather than an exception, and drops the tries from 6 to 5. This
        // must be checked before the good login, which resets them.
        assertFalse(p11.Login("000000"));
        assertEquals(5, v(p11.SelectDevice(), "RetryTime").getInt());
        assertTrue(p11.Login(PIN));
        assertTrue(v(p11.SelectDevice(), "Logined").getBoolean());
        assertEquals(6, v(p11.SelectDevice(), "RetryTime").getInt());
    }

    @Test
    void logoutEndsTheLogin() throws Exception {
        assertTrue(p11.Login(PIN));
        assertTrue(p11.Logout());
        assertFalse(v(p11.SelectDevice(), "Logined").getBoolean());
    }

    @Test
    void hashTextDigestsTheTextForEachCode() throws Exception {
        // Code 2 gives a 32-byte digest (44 base64 characters) and code 1 a 20-byte one (28
        // characters). Any other code, such as 3, fails.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", p11.HashText("abc", 2));
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", p11.HashText("abc", 1));
        assertThrows(ComFailException.class, () -> p11.HashText("abc", 3));
    }

    @Test
    void signTextNeedsLoginAndItsSignatureVerifiesForThatTextOnly() throws Exception {
        // Signing uses the private key, which the stub Device releases only while logged in.
        assertThrows(ComFailException.class, () -> p11.SignText("合同", 2));
        assertTrue(p11.Login(PIN));
        String signature = p11.SignText("合同", 2);
        assertTrue(p11.VerifySignatureText("合同", signature, 2));
        // The stub throws SignatureException rather than returning false, so a signature that
        // fails to verify shows up as ComFailException.
        assertThrows(ComFailException.class, () -> p11.VerifySignatureText("合同!", signature, 2));
        // A signature made with code 1 fails when checked with code 2, so both sides must use the
        // same code.
        assertThrows(ComFailException.class, () -> p11.VerifySignatureText("合同", p11.SignText("合同", 1), 2));
    }

    @Test
    void encryptTextComesBackThroughDecryptTextAfterLogin() throws Exception {
        // Encryption uses the certificate's public key and needs no login. Decryption needs the
        // private key, hence the login before the round trip.
        String cipher = p11.EncryptText("你好, world");
        assertNotEquals("你好, world", cipher);
        assertThrows(ComFailException.class, () -> p11.DecryptText(cipher));
        assertTrue(p11.Login(PIN));
        assertEquals("你好, world", p11.DecryptText(cipher));
    }

    @Test
    void encryptB64ComesBackThroughDecryptB64() throws Exception {
        // The bytes 0 and -1 (0xFF) check that binary data comes back unchanged, not as text.
        String data = Base64.getEncoder().encodeToString(new byte[] {0, 1, 2, -1});
        String cipher = p11.EncryptB64(data);
        assertTrue(p11.Login(PIN));
        assertEquals(data, p11.DecryptB64(cipher));
    }

    @Test
    void generateKeyNeedsLoginAndGivesANewHandleEachCall() throws Exception {
        assertThrows(ComFailException.class, () -> p11.GenerateKey("k", 1));
        assertTrue(p11.Login(PIN));
        // Handles count up in the Device, which lives for the whole JVM, so their exact values
        // depend on earlier calls. Only positivity and distinctness are checked.
        long first = p11.GenerateKey("k1", 1);
        long second = p11.GenerateKey("k2", 2);
        assertTrue(first > 0);
        assertNotEquals(first, second);
        assertTrue(second > 0);
    }

    @Test
    void envelopTextIsACmsEnvelopeForTheEncryptionCertificateThatUnEnvelopTextOpens() throws Exception {
        // The envelope is expected to be addressed to the encryption certificate, index 1.
        X509Certificate recipient = x509(p11.GetCert(1));
        for (int type = 1; type <= 2; type++) {
            // The previous pass ended logged in. Logging out again keeps the check that
            // UnEnvelopText fails without login meaningful.
            p11.Logout();
            String envelope = p11.EnvelopText("机密 text", type);
            CMSEnvelopedData cms = new CMSEnvelopedData(Base64.getDecoder().decode(envelope));
            assertEquals(1, cms.getRecipientInfos().size());
            // The recipient is found by that certificate's issuer and serial number.
            assertNotNull(cms.getRecipientInfos().get(new JceKeyTransRecipientId(recipient)));
            // Type 1 must give the AES-128-CBC OID and type 2 the AES-256-CBC one.
            assertEquals((type == 1 ? CMSAlgorithm.AES128_CBC : CMSAlgorithm.AES256_CBC).getId(), cms.getEncryptionAlgOID());
            assertThrows(ComFailException.class, () -> p11.UnEnvelopText(envelope));
            assertTrue(p11.Login(PIN));
            assertEquals("机密 text", p11.UnEnvelopText(envelope));
        }
    }

    @Test
    void generateFileKeyB64GivesANewRandom32ByteKey() throws Exception {
        String key = p11.GenerateFileKeyB64();
        // 32 bytes decode to 44 base64 characters. A second call must give a different key.
        assertEquals(32, Base64.getDecoder().decode(key).length);
        assertNotEquals(key, p11.GenerateFileKeyB64());
    }

    @Test
    void encryptFileWithAKeyComesBackThroughDecryptFileWithThatKeyOnly() throws Exception {
        byte[] data = "文件 contents\n".getBytes("UTF-8");
        Path src = Files.write(dir.resolve("plain.txt"), data);
        String key = p11.GenerateFileKeyB64();
        p11.EncryptFile(key, src.toString(), dir.resolve("plain.enc").toString());
        assertFalse(Arrays.equals(data, Files.readAllBytes(dir.resolve("plain.enc"))));
        p11.DecryptFile(key, dir.resolve("plain.enc").toString(), dir.resolve("plain.out").toString());
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("plain.out")));
        // A fresh key must not open the file, so a wrong key fails instead of writing garbage.
        assertThrows(ComFailException.class, () -> p11.DecryptFile(p11.GenerateFileKeyB64(),
                dir.resolve("plain.enc").toString(), dir.resolve("wrong.out").toString()));
    }

    @Test
    void encryptFileWithoutAKeyComesBackThroughDecryptFileWithoutAKey() throws Exception {
        byte[] data = "secret".getBytes("UTF-8");
        Path src = Files.write(dir.resolve("random.txt"), data);
        p11.EncryptFile(src.toString(), dir.resolve("random.enc").toString());
        byte[] encrypted = Files.readAllBytes(dir.resolve("random.enc"));
        // For the 6-byte text, the output must be 6 + 12 + 16 = 34 bytes.
        assertEquals(data.length + 12 + 16, encrypted.length);
        // ISO-8859-1 maps each byte to one character, so this search matches the plaintext bytes
        // exactly.
        assertFalse(new String(encrypted, "ISO-8859-1").contains("secret"));
        // No key is passed either when encrypting or when decrypting.
        p11.DecryptFile(dir.resolve("random.enc").toString(), dir.resolve("random.out").toString());
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("random.out")));
    }
}
