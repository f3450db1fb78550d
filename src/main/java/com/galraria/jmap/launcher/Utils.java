/*
 * Provides static helpers for the launcher's network and file work. initSsl sets process-wide
 * HTTPS defaults once. The getFile overloads share one request routine that reports the HTTP
 * status and passes the body to a sink only on 200. There are also MD5/hex checksum helpers and a
 * null-tolerant string replace.
 */
package com.galraria.jmap.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.function.IOConsumer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {

    private static final Logger log = LogManager.getLogger(Utils.class);
    /**
     * Read and written only inside the synchronized initSsl, so concurrent first calls install the
     * defaults once.
     */
    private static boolean sslInitialized;

    public static File getDotJMapFile() {
        return new File(System.getProperty("user.home"), ".jmap");
    }

    /**
     * Lets HttpsURLConnection download from an application server with its own (self-signed) certificate.
     */
    public static synchronized void initSsl() {
        // Later calls return at once. If a GeneralSecurityException occurs, the flag stays false,
        // so the next call tries again.
        if (sslInitialized) {
            return;
        }
        try {
            // The empty check methods accept every chain, and getAcceptedIssuers names none.
            TrustManager[] trustManagers = {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            // Sets JVM-wide defaults, so every HttpsURLConnection opened after this, anywhere in
            // the process, uses this socket factory and a hostname check that accepts all names.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
            sslInitialized = true;
        } catch (GeneralSecurityException e) {
            log.error("initSsl", e);
        }
    }

    public static int getFile(String url, OutputStream out) throws IOException {
        // IOUtils.copy leaves out open, so the caller keeps ownership of the stream and closes it.
        return getFile(url, in -> IOUtils.copy(in, out));
    }

    public static int getFile(String url, File file) throws IOException {
        // commons-io creates missing parent folders and overwrites an existing file, but only when
        // the status is 200.
        return getFile(url, in -> FileUtils.copyInputStreamToFile(in, file));
    }

    /**
     * getResponseCode does not throw for 404 or 500, so every status is returned to the caller.
     * The body is read only on 200, which means a failed request leaves the target untouched. The
     * connection is disconnected on every path, including an exception from the sink.
     */
    private static int getFile(String url, IOConsumer<InputStream> body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    body.accept(in);
                }
            }
            return statusCode;
        } finally {
            connection.disconnect();
        }
    }

    public static String getChecksum(byte[] data) {
        try {
            // Gives 32 lowercase hex characters. The tests use it to rebuild an application's
            // folder name from its codebase bytes.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The caller chooses the algorithm. digest() resets the MessageDigest at the end, so the same
     * instance can be reused for the next file.
     */
    public static String getFileChecksum(MessageDigest digest, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    public static String replace(String text, String search, String replacement) {
        // A null text gives null; a null search or replacement still throws from String.replace.
        return text == null ? null : text.replace(search, replacement);
    }

}
