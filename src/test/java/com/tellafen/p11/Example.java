package com.tellafen.p11;

import tellafenp11x.CertMgr;

/**
 * README's example, on a token from stubs/make-token.sh (system property p11.token) through the
 * stand-in in stubs/. The token's PIN is the first argument.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        CertMgr.acceptLicence("YOUR_LICENCE_KEY"); // a try: the stand-in accepts the licence that P11UtilJar writes
        P11UtilJar p11 = new P11UtilJar();
        System.out.println("GetCertCount: " + p11.GetCertCount());
        System.out.println("GetSignCert(0): " + p11.GetSignCert(0));
        System.out.println("Login: " + p11.Login(args[0]));
        String signature = p11.SignText("hello", 2);
        System.out.println("SignText: " + signature + ", VerifySignatureText: " + p11.VerifySignatureText("hello", signature, 2));
        String envelope = p11.EnvelopText("hello", 2);
        System.out.println("EnvelopText: " + envelope + ", UnEnvelopText: " + p11.UnEnvelopText(envelope));
        System.out.println("SelectDevice: " + p11.SelectDevice());
        System.out.println("GetCertNotAfter: " + p11.GetCertNotAfter());
    }
}
