/*
 * Runs one-shot symmetric encryption and decryption through javax.crypto.Cipher. SetCipher must
 * come first: it stores the transformation prefix and derives whether an IV is needed (any name
 * without ECB) and whether GCM is in use. SetKey then builds the key using that same string as its
 * algorithm name. Encrypt and Decrypt append a padding name, copy the IV out of its buffer and
 * call doCommonJob, which creates a fresh Cipher for each call and reports any failure as 0.
 */
package io.agora.utils.crypto;

import android.os.Build;
import android.text.TextUtils;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Symmetric {
    private SecretKeySpec key;
    private String cipher;
    private Boolean isIvRequired;
    private Boolean isGcm;
    private long blockSize;
    final static  int defaultGcmAuthTagLen = 16;
    private boolean padding;

    public Symmetric()
    {
    }

    public boolean SetKey(ByteBuffer rawKey)
    {
        // SetCipher must run first; the key's algorithm name is the whole cipher string, not only
        // its algorithm part.
        if(TextUtils.isEmpty(cipher))
            return false;

        // The key bytes are copied out, which advances rawKey to its limit.
        byte[] key_copy = new byte[rawKey.remaining()];
        rawKey.get(key_copy);

        try {
            key = new SecretKeySpec(key_copy, cipher);
        }
        catch (Exception e){
            return false;
        }

        return true;
    }

    /**
     * cipher is a transformation prefix that is later completed by a padding name. For example,
     * "AES/GCM/" sets isGcm and isIvRequired and later becomes "AES/GCM/NoPadding", while
     * "AES/ECB/" clears isIvRequired.
     */
    public boolean SetCipher(String cipher, long blockSize, boolean padding)
    {
        this.cipher = cipher;
        this.isIvRequired = !cipher.contains("ECB");
        this.isGcm = cipher.contains("GCM");
        this.blockSize = blockSize;
        this.padding = padding;
        return true;
    }

    public int doCommonJob(String transform, ByteBuffer input, byte[] iv, ByteBuffer aad, ByteBuffer output, int aad_len, int encode_mode)
    {
        try {
            Cipher engine = Cipher.getInstance(transform);
            if (engine == null) {
                return 0;
            }


            if (isIvRequired) {
                // Do init
                if (iv == null) {
                    return 0;
                }


                boolean isGcmSpecHandled = false;
                if (isGcm) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // aad_len is taken as the authentication tag length in bytes, so 16 gives
                        // a 128-bit tag.
                        GCMParameterSpec spec = new GCMParameterSpec(aad_len * 8, iv);
                        engine.init(encode_mode, key, spec);

                        isGcmSpecHandled = true;
                    } else {
                        // Before KitKat there is no GCMParameterSpec, so only the default 16-byte
                        // tag is accepted and the IV goes in as a plain IvParameterSpec.
                        if (aad_len != defaultGcmAuthTagLen) {
                            return 0;
                        }
                    }
                }

                if (!isGcmSpecHandled) {
                    IvParameterSpec spec = new IvParameterSpec(iv);
                    engine.init(encode_mode, key, spec);
                }
            } else {
                engine.init(encode_mode, key);
            }

            // do update aad
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // AAD must be supplied after init and before doFinal; a null or empty buffer skips
                // this step.
                if (aad != null && aad.remaining() != 0) {
                    byte[] aad_bytes = new byte[aad.remaining()];
                    aad.get(aad_bytes);
                    engine.updateAAD(aad_bytes);
                }
            }

            // doFinal processes all remaining input into output and returns the number of bytes
            // written. Any exception, including a GCM tag mismatch, yields 0.
            int end = engine.doFinal(input, output);
            return end;
        }
        catch (Exception e) {
            return 0;
        }
    }

    public int Encrypt(ByteBuffer input, ByteBuffer iv, ByteBuffer aad, ByteBuffer output, int aad_len)
    {
        if (isGcm) {
            // For GCM the output must hold the ciphertext plus the tag: 100 input bytes with
            // aad_len 16 need a capacity of 116. The check compares capacity, not the space
            // remaining.
            if (output.capacity() < input.remaining() + aad_len) {
                return  0;
            }
        }
        if (output.capacity() < input.remaining()) {
            return  0;
        }

        String transform = cipher;
        if (padding) {
            transform += "PKCS5Padding";
        }
        else {
            transform += "NoPadding";
        }

        byte[] iv_bytes = null;
        if (iv != null && iv.hasRemaining()) {
            iv_bytes = new byte[iv.remaining()];
            iv.get(iv_bytes);
        }

        return doCommonJob(transform, input, iv_bytes, aad, output, aad_len, Cipher.ENCRYPT_MODE);
    }

    public int Decrypt(ByteBuffer input, ByteBuffer iv, ByteBuffer aad, ByteBuffer output, int aad_len){
        if (isGcm) {
            if (output.capacity() < input.remaining() - aad_len) {
                return  0;
            }
        }

        // Decryption writes into a scratch buffer 256 bytes larger than output's free space, so
        // doFinal has room. Only as many bytes as output can hold are copied back: with 64 bytes
        // free and 80 decrypted, 64 are copied and 80 is returned.
        ByteBuffer temp = ByteBuffer.allocate(256 + output.remaining()); // avoid buf overflow

        byte[] iv_bytes = null;
        if (iv != null && iv.hasRemaining()) {
            iv_bytes = new byte[iv.remaining()];
            iv.get(iv_bytes);
        }

        String transform = cipher;
        if (padding) {
            transform += "PKCS5Padding";
        }
        else {
            transform += "NoPadding";
        }

        int end = doCommonJob(transform, input, iv_bytes, aad, temp, aad_len, Cipher.DECRYPT_MODE);
        if (end == 0) {
            return end;
        }

        // copy back
        int len = output.remaining();
        if (len > end) {
            // The return value is the full decrypted length even when fewer bytes were copied into
            // output.
            len = (int)end;
        }
        temp.rewind();
        byte[]  temp_bytes = new byte[len];
        temp.get(temp_bytes, 0, len);
        output.put(temp_bytes, 0, len);

        return end;
    }
}
