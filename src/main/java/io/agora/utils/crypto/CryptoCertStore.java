/*
 * Turns a PEM certificate string into a CryptoCertification that wraps its X509Certificate, using
 * the platform's X.509 CertificateFactory.
 */
package io.agora.utils.crypto;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Reads PEM certificates; text that is no X509 certificate gives null.
 */
public class CryptoCertStore {

    public static CryptoCertification ImportCertFromPemString(String pem)
    {
        // Every failure is caught and gives null, whether a null string, unparsable text or a
        // failed cast, so callers must check the result.
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
            return new CryptoCertification(cert);
        }
        catch (Exception e) {
            return null;
        }
    }
}
