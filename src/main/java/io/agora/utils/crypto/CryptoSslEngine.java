/*
 * Drives a JDK SSLEngine in either the client or the server role. All network output goes to
 * native code through nativeTransportWrite, and the handshake outcome is reported through
 * nativeNotifyHandshakeStatus. Callers set the host, CAs and cipher suites and the native handle,
 * then call Initialize and then BeginHandshake. Incoming ciphertext is fed to OnTransportData,
 * which steps the handshake until it needs more input or finishes, and after that decrypts
 * application data. EncryptData works only once the handshake is done, and broken_ and
 * handshake_done_ are changed only through ChangeHandshakeStatus or BeginHandshake.
 */
package io.agora.utils.crypto;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

public class CryptoSslEngine {

    private static native void nativeNotifyHandshakeStatus(long handle, boolean success);
    private static native long nativeTransportWrite(long handle, ByteBuffer buf, long len);

    /**
     * An opaque value passed back unchanged to both native callbacks; it stays zero until
     * SetNativeHandle is called.
     */
    private long nativeHandle_ = 0;
    private boolean is_client_;
    private SSLContext context_;
    private SSLEngine engine_;
    private  String verify_host_;
    /**
     * Set by any handshake failure; while it is set, OnTransportData returns -1 at once.
     * BeginHandshake clears it.
     */
    private boolean broken_ = false;
    /**
     * Becomes true on the first successful handshake and is never set back to false in this class.
     */
    private boolean handshake_done_ = false;
    private List<String> ciphers_ = new ArrayList<>();
    private Map<String, String> user_cas_ = new HashMap<>();

    /**
     * A zero-capacity buffer that serves as the input or output that wrap and unwrap ignore during
     * the handshake, and that replaces a null cipher argument.
     */
    private ByteBuffer EMPTY = ByteBuffer.allocate(0);


    public CryptoSslEngine(boolean is_client)
    {
        is_client_ = is_client;
    }

    public void SetVerifyHost(String hostname)
    {
        verify_host_ = hostname;
    }

    public void AddUserCA(String name, String pem)
    {
        user_cas_.put(name, pem);
    }

    public void AddCipherSuite(String suite)
    {
        ciphers_.add(suite);
    }

    public void SetNativeHandle(long native_handle)
    {
        nativeHandle_ = native_handle;
    }

    /**
     * Builds a TLS context whose only trust manager is a CryptoTrustManager seeded with the host
     * name and user CAs, so those setters must run before this. No key managers are passed.
     * Returns false if the trust manager or the context fails to initialise.
     */
    public boolean Initialize()
    {
        try {
            context_ = SSLContext.getInstance("TLS");
            CryptoTrustManager tm = new CryptoTrustManager();
            tm.SetHostName(verify_host_);
            tm.SetUserCAs(user_cas_);
            if (!tm.Initialize()) {
                return false;
            }

            context_.init(null, new TrustManager[] { tm }, null);
        }
        catch (Exception e) {
            return false;
        }

        // create engine
        engine_ = context_.createSSLEngine();

        // set parameters
        SSLParameters params = new SSLParameters();
        List<String> filterCiphers = new ArrayList<>();
        // Explicit suites from AddCipherSuite replace the engine's defaults. In both cases any
        // name containing TLS_FALLBACK_SCSV is dropped, because that is a signalling value and not
        // a real suite.
        if (!ciphers_.isEmpty()) {
            for (String suite : ciphers_) {
                if (suite.contains("TLS_FALLBACK_SCSV")) {
                    continue;
                }
                filterCiphers.add(suite);
            }
        }
        else {
            // Filter TLS_FALLBACK_SCSV
            for (String suite : engine_.getEnabledCipherSuites()) {
                if (suite.contains("TLS_FALLBACK_SCSV")) {
                    continue;
                }
                filterCiphers.add(suite);
            }
        }
        String[] suites = new String[filterCiphers.size()];
        filterCiphers.toArray(suites);
        params.setCipherSuites(suites);

        if (!is_client_) {
            // A server-side engine requires the peer to present a client certificate.
            params.setNeedClientAuth(true);
        }
        // Every protocol the engine supports is enabled, not only its default set.
        params.setProtocols(engine_.getSupportedProtocols());
        engine_.setSSLParameters(params);

        // client mode
        engine_.setUseClientMode(is_client_);

        return true;
    }

    /**
     * Returns -1 on failure or while broken, and 0 when the handshake made progress or needs more
     * input. After the handshake it returns plain's position. cipher is consumed in place, so
     * unread bytes stay in it for the next call.
     */
    public long OnTransportData(ByteBuffer cipher, ByteBuffer plain)
    {
        if (broken_) {
            return -1;
        }

        // check parameters
        if (cipher == null) {
            cipher = EMPTY;
        }

        SSLEngineResult.HandshakeStatus hStatus;
        SSLEngineResult.Status status;
        try {
            while (true) {
                hStatus = engine_.getHandshakeStatus();
                SSLEngineResult result;
                switch (hStatus) {
                    case FINISHED:
                    case NOT_HANDSHAKING:
                        // FINISHED or NOT_HANDSHAKING while handshake_done_ is still false means
                        // no handshake has started yet, so one is begun and the loop reads the
                        // status again.
                        if (handshake_done_) {
                            // distribute pending data
                            ChangeHandshakeStatus(true);
                            boolean has_data = plain != null && plain.hasRemaining();
                            result = engine_.unwrap(cipher, plain);
                            // The count is plain's position after unwrap, so bytes already in
                            // plain before the call are included. For example, with position 0 and
                            // 300 bytes decrypted the result is 300. If plain had no room, the
                            // result is 0 even though unwrap ran.
                            return has_data ? (plain.position()) : 0;
                        }
                        engine_.beginHandshake();
                        continue;
                    case NEED_TASK:
                        // Delegated tasks run synchronously on the calling thread, one per pass;
                        // the loop picks up any further tasks.
                        engine_.getDelegatedTask().run();
                        continue;
                    case NEED_UNWRAP:
                        // With no ciphertext left, the handshake waits for the next transport
                        // read, and returning 0 here is not an error.
                        if (!cipher.hasRemaining()) {
                            return 0;
                        }
                        // unwrap: cipher text(need transport) -> plain text(remote can read it)
                        result = engine_.unwrap(cipher, EMPTY);
                        status = result.getStatus();
                        if (status.equals(SSLEngineResult.Status.CLOSED)) {
                            ChangeHandshakeStatus(false);
                            return -1;
                        }
                        // BUFFER_UNDERFLOW means the remaining bytes do not hold a whole record;
                        // here it fails the handshake and marks the engine broken.
                        if (status.equals(SSLEngineResult.Status.BUFFER_UNDERFLOW)) {
                            ChangeHandshakeStatus(false);
                            return -1;
                        }
                        hStatus = result.getHandshakeStatus();
                        if (hStatus.equals(SSLEngineResult.HandshakeStatus.FINISHED)) {
                            ChangeHandshakeStatus(true);
                            return 0;
                        }
                        continue;
                    case NEED_WRAP:
                        // A new direct buffer sized to the session's maximum packet size is
                        // allocated for each handshake record that is sent.
                        ByteBuffer out = ByteBuffer.allocateDirect(engine_.getSession().getPacketBufferSize());
                        result = engine_.wrap(EMPTY, out);
                        status = result.getStatus();
                        if (status.equals(SSLEngineResult.Status.CLOSED)) {
                            ChangeHandshakeStatus(false);
                            return -1;
                        }
                        if (status.equals(SSLEngineResult.Status.BUFFER_OVERFLOW)) {
                            ChangeHandshakeStatus(false);
                            return -1;
                        }
                        out.flip(); // prepare for transport
                        if (out.limit() != 0) {
                            // Only non-empty output is sent, and the return value of
                            // nativeTransportWrite is not checked.
                            nativeTransportWrite(nativeHandle_, out, out.limit());
                        }
                        hStatus = result.getHandshakeStatus();
                        if (hStatus.equals(SSLEngineResult.HandshakeStatus.FINISHED)) {
                            ChangeHandshakeStatus(true);
                            return 0;
                        }
                        continue;
                }
            }
        }
        catch (Exception e) {
            // An exception before the handshake completes is reported to native code as a failure.
            // After completion the call only returns -1 and leaves broken_ unchanged.
            if (!handshake_done_) {
                ChangeHandshakeStatus(false);
            }
            return -1;
        }
    }


    /**
     * Wraps plain into cipher and, if any plaintext was consumed, flips cipher and sends its
     * contents to native code. Returns plain's position, which counts bytes consumed before this
     * call too, or -1 before the handshake or on error. cipher is left flipped, so the caller must
     * clear it before reusing it.
     */
    public long EncryptData(ByteBuffer plain, ByteBuffer cipher)
    {
        if (!handshake_done_) {
            return -1;
        }

        try {
            engine_.wrap(plain, cipher);
        }
        catch (Exception e) {
            return -1;
        }

        long written = plain.position();
        if (written != 0) {
            cipher.flip();
            nativeTransportWrite(nativeHandle_, cipher, cipher.limit());
        }
        return written;
    }


    /**
     * Returns 1 when the handshake was started or had already finished, and 0 on failure; clearing
     * broken_ allows a retry after an earlier failure. With empty buffers a client sends its first
     * flight and then stops at NEED_UNWRAP, while a server returns at once. The result of
     * OnTransportData is not checked here.
     */
    public long BeginHandshake()
    {
        SSLEngineResult.HandshakeStatus hStatus = engine_.getHandshakeStatus();
        if (hStatus.equals(SSLEngineResult.HandshakeStatus.FINISHED)) {
            return 1;
        }

        // start handshake
        try {
            broken_ = false;
            engine_.beginHandshake();
            // trigger handshake
            OnTransportData(EMPTY, EMPTY);
        }
        catch (Exception e) {
            ChangeHandshakeStatus(false);
            return 0;
        }
        return 1;
    }

    /**
     * On failure this marks the engine broken and notifies native code every time. On success it
     * clears broken_ and sets handshake_done_, and it notifies only on the first transition, so
     * repeated successes from OnTransportData produce a single callback.
     */
    private void ChangeHandshakeStatus(boolean success)
    {
        if (!success) {
            broken_ = true;
            nativeNotifyHandshakeStatus(nativeHandle_, false);
            return;
        }

        boolean new_done = !handshake_done_;
        broken_ = false;
        handshake_done_ = true;
        if (new_done) {
            nativeNotifyHandshakeStatus(nativeHandle_, true);
        }
    }


}
