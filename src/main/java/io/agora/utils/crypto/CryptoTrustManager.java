/*
 * Validates server certificate chains for CryptoSslEngine. checkServerTrusted first matches
 * host_name_ against the leaf certificate when a host name was set, then hands the whole chain to
 * a platform X509TrustManager. Initialize must run after SetHostName, SetUserCAs and
 * AddUserRootCerts, because it builds the host verifier and the trust store from them. Client
 * chains are always refused and no issuers are advertised, while AppendPemCert and Evaluate run
 * the same platform check on a chain built one PEM at a time.
 */
package io.agora.utils.crypto;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class CryptoTrustManager implements X509TrustManager {

    /**
     * The chain collected by AppendPemCert in call order; Evaluate passes it as is, so the leaf
     * must be appended first.
     */
    private List<X509Certificate> certs_ = new ArrayList<> ();
    private X509TrustManager  system_x509_tm_;
    private X509HostnameVerifier host_verifier_;
    private String host_name_;
    /**
     * A map from keystore alias to PEM text, held by reference, so changes made to the caller's
     * map before Initialize are seen.
     */
    private  Map<String, String> user_cas_;
    private List<X509Certificate> user_root_certs_ = new ArrayList<> ();

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // Every client chain is rejected, whatever it contains.
        throw new CertificateException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        if (x509Certificates == null || x509Certificates.length == 0) {
            throw new CertificateException();
        }

        // evaluate host name first
        if (host_verifier_ != null) {
            try {
                // Only the first certificate in the chain, the peer's own, is matched against the
                // host name.
                host_verifier_.verify(host_name_, x509Certificates[0]);
            }
            catch (Exception e) {
                throw new CertificateException();
            }
        }

        // evaluate cert trust
        if (system_x509_tm_ == null) {
            throw new CertificateException();
        }
        // The authentication type is always passed as RSA, whatever the argument s holds.
        system_x509_tm_.checkServerTrusted(x509Certificates, "RSA");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array means no acceptable issuers are named to the peer.
        return new X509Certificate[0];
    }

    public void AddUserRootCerts(String[] certs)
    {
        CryptoCertStore store = new CryptoCertStore();
        // A PEM string for which the parser returns null is skipped without error.
        for (String cert : certs) {
            CryptoCertification cert_parsed = store.ImportCertFromPemString(cert);
            if (cert_parsed != null) {
                user_root_certs_.add(cert_parsed.Get());
            }
        }
    }

    public void SetHostName(String name)
    {
        host_name_ = name;
    }

    public void SetUserCAs(Map<String, String> cas)
    {
        user_cas_ = cas;
    }

    public boolean Initialize()
    {
        try {
            // if in support host name verification
            if (host_name_ != null) {
                host_verifier_ = new BrowserCompatHostnameVerifier();
            }

            // trust manager
            KeyStore keyStore = null;
            // With user CAs or user root certificates, the factory is seeded only from those
            // certificates, replacing the system roots; with none, a null keystore selects the
            // platform default roots. Unparsable PEM entries are skipped.
            if ((user_cas_ != null && !user_cas_.isEmpty()) || !user_root_certs_.isEmpty()) {
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // load(null) creates an empty keystore that is then filled.
                keyStore.load(null);
                for (int i = 0; i < user_root_certs_.size(); i++) {
                    // Root certificates get the aliases user_root_0, user_root_1 and so on. A user
                    // CA whose name equals one of these replaces it, because setCertificateEntry
                    // overwrites an existing alias.
                    keyStore.setCertificateEntry("user_root_" + i, user_root_certs_.get(i));
                }

                CryptoCertStore pem_store = new CryptoCertStore();
                for (Map.Entry<String, String> ca : (user_cas_ != null ? user_cas_ : new HashMap<String, String>()).entrySet()) {
                    CryptoCertification cert_parsed = pem_store.ImportCertFromPemString(ca.getValue());
                    if (cert_parsed == null) {
                        continue;
                    }
                    keyStore.setCertificateEntry(ca.getKey(), cert_parsed.Get());
                }
            }

            // X509 trust manager for system
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            // The first X509TrustManager the factory returns is kept; if there is none,
            // system_x509_tm_ stays null and every later check fails.
            for (TrustManager tm : tmf.getTrustManagers()){
                if (tm instanceof X509TrustManager){
                    system_x509_tm_ = (X509TrustManager) tm;
                    break;
                }
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public void AppendPemCert(String pem)
    {
        CryptoCertification cc = new CryptoCertStore().ImportCertFromPemString(pem);
        if (cc == null) {
            return;
        }

        certs_.add(cc.Get());
    }

    /**
     * Checks the appended chain with the same trust manager as the TLS path but without host-name
     * matching. Returns false when Initialize was not run or failed, when no certificate was
     * appended, or when the chain is rejected.
     */
    public boolean Evaluate()
    {
        try {
            X509Certificate[] certificates = new X509Certificate[certs_.size()];
            certs_.toArray(certificates);

            if (system_x509_tm_ == null) {
                return false;
            }

            system_x509_tm_.checkServerTrusted(certificates, "RSA");
        }
        catch (Exception e) {
            return false;
        }
        return  true;
    }
}
