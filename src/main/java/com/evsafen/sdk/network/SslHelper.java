/*
 * Builds a TLS socket factory from two shared static pieces: a key store taken once from
 * CrashHandler for the client key managers, and a list of pinned SHA-256 hashes filled by addPins.
 * Each getSocketFactory call makes a new SSLContext. Its trust manager first asks the platform's
 * default trust manager and falls back to the pin list only when that check fails. Pins added
 * later still count for factories made earlier, since the trust manager reads the shared list at
 * each server check.
 */
package com.evsafen.sdk.network;

import com.evsafen.sdk.errors.CrashHandler;
import com.evsafen.sdk.utils.LogManager;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds an SSLSocketFactory that trusts the system CAs plus pinned certificate hashes.
 */
@SuppressWarnings("unused") public class SslHelper {
    /**
     * Cached after the first getKeyStore call that returns non-null.
     */
    private static KeyStore keyStore = null;

    /**
     * Shared by every trust manager this class creates; a blank pin string is stored as null,
     * which Arrays.equals never matches.
     */
    private static List<byte[]> pinnedHashes = new ArrayList<>();

    /**
     * demo
     * <pre class="prettyprint">
     * SSLSocketFactory sf = com.evsafen.sdk.network.SslHelper.getSocketFactory();
     * connection.setSSLSocketFactory(sf);
     * </pre>
     */
    public static SSLSocketFactory getSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Returns null if the SSLContext could not be set up; the cause is only logged.
        return buildSocketFactory();
    }

    /**
     * Fetched from CrashHandler on first use and reused afterwards; a null result is fetched again
     * on the next call.
     */
    public static KeyStore getKeyStore() {
        if (keyStore == null) {
            keyStore = CrashHandler.getKeyStore();
        }
        return keyStore;
    }

    private static SSLSocketFactory buildSocketFactory() {
        SSLSocketFactory factory = null;
        SSLContext sslcontext = null;

        try {
            // Client keys come from getKeyStore, so the factory can present a client certificate
            // if that store holds one.
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(getKeyStore(), "".toCharArray());

            sslcontext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the platform pick its default source.
            sslcontext.init(kmf.getKeyManagers(), new TrustManager[] {createTrustManager()}, null);
        } catch (Exception e) {
            // Any setup error is logged and yields a null factory rather than an exception.
            LogManager.logError("https", e.getMessage(), e);
        }
        if (sslcontext != null) {
            factory = sslcontext.getSocketFactory();
        }
        return factory;
    }

    // Delegates to the default trust manager; if it rejects the chain, the leaf certificate is accepted
    // when its SHA-256 digest matches one of the pinned hashes.
    private static X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA store.
            trustManagerFactory.init((KeyStore)null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Exactly one X509TrustManager is expected; anything else is treated as an error.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            final X509TrustManager defaultTrustManager = (X509TrustManager)trustManagers[0];

            return new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] certificates, String s) throws CertificateException {
                    // Client chains go straight to the default manager; pins apply only to server
                    // chains.
                    defaultTrustManager.checkClientTrusted(certificates, s);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certificates, String s) throws CertificateException {
                    try {
                        defaultTrustManager.checkServerTrusted(certificates, s);
                    } catch (CertificateException cet) {
                        // pin
                        if (null != pinnedHashes) {
                            // Any failure while hashing is swallowed, and the original certificate
                            // error is rethrown below.
                            try {
                                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                byte[] md_ = messageDigest.digest(certificates[0].getEncoded());

                                for (byte[] pinned_ : pinnedHashes) {
                                    if (Arrays.equals(md_, pinned_)) {
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        throw cet;
                    }
                }

                @Override public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };
        } catch (GeneralSecurityException e) {
            // A failed lookup of the default trust manager becomes an AssertionError.
            throw new AssertionError();
        }
    }

    /**
     * @param arrSha256 服务器证书 (DER 编码) 的 SHA-256 十六进制小写字符串, 比如：
     * 03e3100c8635cb339609034d179bd110f93826cb025f334b8d1a8d65fdd29682
     */
    public static synchronized void addPins(String[] arrSha256) {
        // A null array is ignored; pins are only ever added, with no duplicate check.
        if (null == arrSha256) {
            return;
        }
        for (String sha256 : arrSha256) {
            pinnedHashes.add(hexToBytes(sha256));
        }
    }

    /**
     * Two hex digits make one byte, so the 64-character example above gives 32 bytes, the length
     * of a SHA-256 digest. An odd trailing digit is dropped because length / 2 rounds down, and a
     * blank string gives null.
     */
    private static byte[] hexToBytes(String hexData) {
        if (null == hexData || hexData.trim().length() == 0) {
            return null;
        }

        byte[] ret = new byte[hexData.length() / 2];

        final String mapstring = "0123456789abcdef";

        // only lowercase hex digits are accepted
        char[] iData = hexData.toCharArray();

        int i = 0;
        for (i = 0; i < ret.length; ++i) {
            int o1 = mapstring.indexOf(iData[i * 2]) << 4;
            int o2 = mapstring.indexOf(iData[i * 2 + 1]);
            if (o1 == -1 || o2 == -1) {
                return null;
            }

            // For example, "3f" gives o1 = 3 << 4 = 48 and o2 = 15, so the byte is 63.
            ret[i] = (byte)(o1 | o2);
        }
        return ret;
    }

}
