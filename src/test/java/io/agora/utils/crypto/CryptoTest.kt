/*
 * Exercises the crypto wrappers: Symmetric with AES in ECB, CBC and GCM modes, Hash for digests
 * and HMACs, CryptoCertStore certificates, and CryptoTrustManager. Data passes through
 * ByteBuffers. The failures checked here show up as a zero length, false, null, an untouched
 * buffer or a CertificateException.
 */
package io.agora.utils.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.Signature
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private fun resource(name: String) = javaClass.classLoader!!.getResource("crypto/$name")!!.readText()
    private val pem = resource("device.pem")
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * bytes(16, 7) gives 7, 8, ..., 22; values past 127 wrap through toByte.
     */
    private fun bytes(n: Int, from: Int = 0) = ByteArray(n) { (it + from).toByte() }

    /**
     * SetCipher comes before SetKey, and every test uses the same 16-byte key.
     */
    private fun symmetric(cipher: String, padding: Boolean) = Symmetric().apply {
        assertTrue(SetCipher(cipher, 16, padding))
        assertTrue(SetKey(ByteBuffer.wrap(bytes(16, 7))))
    }

    private fun roundTrip(cipher: String, padding: Boolean, plain: ByteArray, iv: ByteArray?, tag: Int) {
        val sym = symmetric(cipher, padding)
        // The 32 spare bytes leave room for a padding block or a 16-byte GCM tag.
        val sealed = ByteBuffer.allocate(plain.size + 32)
        val n = sym.Encrypt(ByteBuffer.wrap(plain), iv?.let { ByteBuffer.wrap(it) }, null, sealed, tag)
        assertTrue("$cipher encrypts", n >= plain.size)
        // Encrypt leaves the buffer positioned after what it wrote, and flip turns those bytes
        // into the input for Decrypt.
        sealed.flip()
        val opened = ByteBuffer.allocate(plain.size)
        // Decrypt must return the plain length, and opened is sized exactly to it, so array()
        // holds no extra bytes.
        assertEquals(cipher, plain.size, sym.Decrypt(sealed, iv?.let { ByteBuffer.wrap(it) }, null, opened, tag))
        assertArrayEquals(cipher, plain, opened.array())
    }

    @Test
    fun symmetricModesRoundTrip() {
        roundTrip("AES/ECB/", true, "alarm panel 42".toByteArray(), null, 0)
        // Unpadded CBC works only on whole blocks, hence 32 bytes, which is two AES blocks.
        roundTrip("AES/CBC/", false, bytes(32), bytes(16, 100), 0)
        roundTrip("AES/CBC/", true, "partition armed".toByteArray(), bytes(16, 100), 0)
        roundTrip("AES/GCM/", false, "stream key".toByteArray(), bytes(12, 50), 16)
    }

    @Test
    fun symmetricFailuresReportZero() {
        // a GCM message whose tag was altered does not open
        val sym = symmetric("AES/GCM/", false)
        val sealed = ByteBuffer.allocate(64)
        val n = sym.Encrypt(ByteBuffer.wrap("secret".toByteArray()), ByteBuffer.wrap(bytes(12)), null, sealed, 16)
        // The GCM tag sits at the end of the sealed output, so flipping the low bit of byte n - 1
        // damages the tag.
        sealed.put(n - 1, (sealed.get(n - 1).toInt() xor 1).toByte())
        sealed.flip()
        assertEquals(0, sym.Decrypt(sealed, ByteBuffer.wrap(bytes(12)), null, ByteBuffer.allocate(64), 16))
        // CBC without an IV, no padding on a partial block, an output buffer too small, a key before the cipher
        assertEquals(0, symmetric("AES/CBC/", true).Encrypt(ByteBuffer.wrap(bytes(16)), null, null, ByteBuffer.allocate(32), 0))
        assertEquals(0, symmetric("AES/ECB/", false).Encrypt(ByteBuffer.wrap(bytes(15)), null, null, ByteBuffer.allocate(32), 0))
        // Forty bytes with padding need 48 bytes of output, three blocks, but only 16 are given.
        assertEquals(0, symmetric("AES/ECB/", true).Encrypt(ByteBuffer.wrap(bytes(40)), null, null, ByteBuffer.allocate(16), 0))
        assertFalse(Symmetric().SetKey(ByteBuffer.wrap(bytes(16))))
    }

    @Test
    fun hashAndHmacGiveKnownDigests() {
        val sha = Hash("SHA-256", false, null)
        sha.Update(ByteBuffer.wrap("abc".toByteArray()))
        val out = ByteBuffer.allocate(32)
        sha.Final(out)
        // This is the standard SHA-256 digest of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(out.array()))

        // RFC 4231, test case 2; Final resets, so the same object gives it again
        val mac = Hash("HmacSHA256", true, "Jefe".toByteArray())
        repeat(2) {
            mac.Update(ByteBuffer.wrap("what do ya want for nothing?".toByteArray()))
            val digest = ByteBuffer.allocate(32)
            mac.Final(digest)
            assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", hex(digest.array()))
        }
        // an HMAC without a key does nothing at all
        for (key in listOf(null, ByteArray(0))) {
            val none = Hash("HmacSHA256", true, key)
            none.Update(ByteBuffer.wrap("abc".toByteArray()))
            val untouched = ByteBuffer.allocate(32)
            none.Final(untouched)
            // position 0 shows that Final wrote no bytes.
            assertEquals(0, untouched.position())
        }
    }

    @Test
    fun certificationChecksHostSignatureAndExport() {
        val cert = CryptoCertStore.ImportCertFromPemString(pem)!!
        assertNull(CryptoCertStore.ImportCertFromPemString("not a certificate"))
        // The issuer and the host checked below are the same name, as in a self-signed
        // certificate.
        assertEquals("CN=device.example.com", cert.GetIssuerName())
        assertTrue(cert.VerifyHost("device.example.com"))
        assertFalse(cert.VerifyHost("other.example.com"))

        // Strips the PEM armour lines and joins the base64 body into one PKCS#8 string.
        val key = resource("device.pk8.pem").lines().filter { !it.startsWith("-----") }.joinToString("")
        val signer = Signature.getInstance("SHA256withRSA")
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))))
        val message = "arm partition 1".toByteArray()
        signer.update(message)
        val signature = signer.sign()
        assertTrue(cert.VerifySignature(ByteBuffer.wrap(message), ByteBuffer.wrap(signature)))
        assertFalse(cert.VerifySignature(ByteBuffer.wrap("arm partition 2".toByteArray()), ByteBuffer.wrap(signature)))
        // An empty message fails against a signature made over "arm partition 1".
        assertFalse(cert.VerifySignature(ByteBuffer.allocate(0), ByteBuffer.wrap(signature)))

        val der = cert.Export()!!
        // Export leaves its buffer at the write position, so it must be flipped before reading.
        // The bytes must equal the certificate's DER encoding.
        der.flip()
        assertArrayEquals(cert.Get().encoded, ByteArray(der.remaining()).also { der.get(it) })
    }

    /**
     * Only a CertificateException counts as rejection; any other exception escapes and fails the
     * test.
     */
    private fun rejects(check: () -> Unit) = try {
        check(); false
    } catch (e: CertificateException) {
        true
    }

    @Test
    fun trustManagerRejectsWrongHostUntrustedChainsAndClients() {
        val chain = arrayOf<X509Certificate>(CryptoCertStore.ImportCertFromPemString(pem)!!.Get())

        val uninitialised = CryptoTrustManager()
        assertTrue(rejects { uninitialised.checkServerTrusted(chain, "RSA") })

        val wrongHost = CryptoTrustManager().apply { SetHostName("other.example.com") }
        assertTrue(wrongHost.Initialize())
        assertTrue(rejects { wrongHost.checkServerTrusted(chain, "RSA") })
        // An empty chain is rejected, and client checks are rejected as well.
        assertTrue(rejects { wrongHost.checkServerTrusted(emptyArray(), "RSA") })
        assertTrue(rejects { wrongHost.checkClientTrusted(chain, "RSA") })

        // the right host passes the name check but a self-signed leaf is no system root
        val rightHost = CryptoTrustManager().apply { SetHostName("device.example.com") }
        assertTrue(rightHost.Initialize())
        assertTrue(rejects { rightHost.checkServerTrusted(chain, "RSA") })
        assertEquals(0, rightHost.acceptedIssuers.size)

        rightHost.AppendPemCert(pem)
        rightHost.AppendPemCert("garbage")
        // Evaluate is false both after a certificate and garbage are appended and on a manager
        // given nothing.
        assertFalse(rightHost.Evaluate())
        assertFalse(CryptoTrustManager().Evaluate())

        // a chain issued by a root the caller adds is trusted
        val userRoot = CryptoTrustManager().apply { SetHostName("device.example.com"); AddUserRootCerts(arrayOf(pem)) }
        assertTrue(userRoot.Initialize())
        // Passing means no exception is thrown: the added root makes the self-signed chain trusted
        // for its host.
        userRoot.checkServerTrusted(chain, "RSA")
    }

}
