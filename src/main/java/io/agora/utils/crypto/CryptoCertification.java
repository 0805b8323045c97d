/*
 * Wraps one X509Certificate and exposes its issuer name, signature checking, host-name matching
 * and DER export. VerifySignature drains both buffers into arrays, then tries SHA256withRSA and
 * then SHA256withRSA/PSS against the certificate, returning true at the first algorithm that
 * verifies; an algorithm that cannot be created or that throws is skipped. VerifyHost hands the
 * work to Apache's browser-compatible verifier and turns any exception into false.
 */
package io.agora.utils.crypto;

import java.nio.ByteBuffer;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class CryptoCertification {
    private X509Certificate cert_ = null;

    public CryptoCertification(X509Certificate cert)
    {
        cert_ = cert;
    }

    public  String GetIssuerName()
    {
        return  cert_.getIssuerX500Principal().getName();
    }

    public boolean VerifySignature(ByteBuffer message, ByteBuffer signature)
    {
        // An empty message or signature is rejected before any bytes are read, so neither buffer's
        // position moves on this path.
        if(!message.hasRemaining() || !signature.hasRemaining()) {
            return false;
        }
        // Both buffers are read up to their limits, leaving their positions at the limit whether
        // or not verification later succeeds.
        byte[] pm = new byte[message.remaining()];
        message.get(pm);
        byte[] ps = new byte[signature.remaining()];
        signature.get(ps);

        final int signature_algs_num = 2;
        Signature[] sigs = new Signature[signature_algs_num];
        for(int i=0; i<signature_algs_num; i++) {
            sigs[i] = null;
        }

        try {
            sigs[0] = Signature.getInstance("SHA256withRSA");
        }
        catch (Exception e){ }

        try {
            // RSA/PSS may be unavailable on this provider
            sigs[1] = Signature.getInstance("SHA256withRSA/PSS");
        }
        catch (Exception e){ }

        if(cert_.getPublicKey() == null) {
            return false;
        }

        for(int i=0; i<signature_algs_num; i++) {
            Signature sig = sigs[i];
            if(sig == null) {
                continue;
            }

            try {
                // Verification uses the certificate's public key; an exception in one algorithm
                // falls through to the next.
                sig.initVerify(cert_);
                sig.update(pm);
                if(sig.verify(ps)) {
                    return true;
                }
            }
            catch (Exception e) { }
        }

        return false;
    }

    public boolean VerifyHost(String hostname)
    {
        X509HostnameVerifier verifier = new BrowserCompatHostnameVerifier();
        try {
            verifier.verify(hostname, cert_);
        }
        catch (Exception e) {
            return false;
        }
        return  true;
    }

    public  ByteBuffer Export()
    {
        try {
            byte[] p = cert_.getEncoded();
            // The result is a direct buffer holding the DER encoding with its position at the end,
            // so a reader must flip it first; null means encoding failed.
            ByteBuffer buf = ByteBuffer.allocateDirect(p.length);
            buf.put(p);
            return buf;
        }
        catch (Exception e) {
            return null;
        }
    }

    public X509Certificate Get()
    {
        return cert_;
    }
}
