/*
 * Serves a file over HTTPS with a freshly generated self-signed key and checks that getFile, after
 * initSsl, downloads it and leaves an existing file alone on a 404.
 */
package com.galraria.jmap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @TempDir
    Path dir;

    @Test
    void getFileOverHttpsFromASelfSignedServerKeepsTheFileOnOtherStatuses() throws Exception {
        char[] password = "password".toCharArray();
        File keyStoreFile = dir.resolve("server.p12").toFile();
        // keytool writes a new RSA key pair with a self-signed certificate into a PKCS12 keystore
        // under the temporary folder.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStoreFile.toString(),
                "-storetype", "PKCS12", "-storepass", "password", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=server").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(KeyStore.getInstance(keyStoreFile, password), password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/app/file.txt", exchange -> {
            // 7 is the byte length of "content".
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("content".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/app/";
            // The parent folders libs/file.txt do not exist yet, so this also checks that they are
            // created.
            File file = dir.resolve("libs/file.txt/file.txt").toFile();
            // Must run before the first request. Without it, the self-signed certificate would
            // fail the TLS handshake.
            Utils.initSsl();
            assertEquals(200, Utils.getFile(url + "file.txt", file));
            assertEquals("content", Files.readString(file.toPath()));
            Files.writeString(file.toPath(), "older");
            // missing.txt has no context, so the server answers 404. The file must still read
            // "older" afterwards.
            assertEquals(404, Utils.getFile(url + "missing.txt", file));
            assertEquals("older", Files.readString(file.toPath()));
            // A later 200 overwrites the file again.
            assertEquals(200, Utils.getFile(url + "file.txt", file));
            assertEquals("content", Files.readString(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

}
