/*
 * Computes either an HMAC or a plain message digest named by alg; the choice is made once in the
 * constructor. Data is fed through Update and the result is written out by Final. If the
 * constructor fails, both engines stay null and every method does nothing.
 */
package io.agora.utils.crypto;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Hash {
    private Mac hmacAlg = null;
    private MessageDigest commonAlg = null;

    public Hash(String alg, boolean use_hmac, byte[] secret_key)
    {
        try {
            if (use_hmac) {
                Mac mac = Mac.getInstance(alg);
                if(mac == null)
                    return;

                // The key algorithm name reuses the Mac name; a null or empty key throws, and the
                // Mac is kept only once it is initialised.
                SecretKeySpec keyspec = new SecretKeySpec(secret_key, alg);
                mac.init(keyspec);
                hmacAlg = mac;
            }
            else {
                commonAlg = MessageDigest.getInstance(alg);
            }
        }
        catch (Exception e) {
        }
    }

    public void Update(ByteBuffer bytes)
    {
        if (hmacAlg != null) {
            hmacAlg.update(bytes);
            return;
        }
        if (commonAlg != null){
            commonAlg.update(bytes);
            return;
        }
        return;
    }

    /**
     * Writes the result at bytes' current position, so the buffer needs room for the whole output,
     * for example 32 bytes for SHA-256. doFinal and digest also reset the engine, so it can be
     * reused straight away.
     */
    public void Final(ByteBuffer bytes)
    {
        if (hmacAlg != null) {
            bytes.put(hmacAlg.doFinal());
            return;
        }

        if (commonAlg != null){
            bytes.put(commonAlg.digest());
            return;
        }
    }

    public void Reset()
    {
        if (hmacAlg != null) {
            hmacAlg.reset();
            return;
        }

        if (commonAlg != null){
            commonAlg.reset();
            return;
        }
    }
}
