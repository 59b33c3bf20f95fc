/*
 * Stand-in, on loopback, for two servers the SDK talks to: the card-reading service (POST /card
 * stores what a card holds under a new reqID and answers that reqID) and the ID service at
 * Http.BASE_URL (idInfoGet answers a known user's encrypted reqId with the stored record,
 * encrypted under that user's key; certRequest, the licence server, always refuses). Accounts
 * come from accounts.properties beside it. Clients reach it through the JVM's proxy settings: the
 * card service over HTTP, the ID service over HTTPS with a certificate for its host name that the
 * JDK's keytool makes at start and that HttpsURLConnection's default socket factory trusts.
 */
package com.tallavo.sdk.eid.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tallavo.sdk.eid.Http;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class IdService {
    public static final String ACCOUNTS = "stubs/idservice/accounts.properties";

    private final Gson gson = new Gson();
    private final Properties accounts = new Properties();
    private final Map<String, String> records = new ConcurrentHashMap<>();
    public final AtomicInteger certRequests = new AtomicInteger();
    private static SSLContext tls;
    private HttpServer server;
    private HttpsServer https;
    private ServerSocket tunnel;

    /** Starts on free loopback ports and points the JVM's HTTP and HTTPS proxies at them. */
    public static IdService start() throws Exception {
        IdService service = new IdService();
        try (Reader in = new FileReader(ACCOUNTS, StandardCharsets.UTF_8)) {
            service.accounts.load(in);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        service.server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        service.server.createContext("/card", service::card);
        service.server.start();
        if (tls == null) {
            tls = tls(URI.create(Http.BASE_URL).getHost());
        }
        service.https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        service.https.setHttpsConfigurator(new HttpsConfigurator(tls));
        service.https.createContext(URI.create(Http.ID_INFO_GET).getPath(), service::idInfoGet);
        service.https.createContext(URI.create(Http.CERT_REQUEST).getPath(), service::certRequest);
        service.https.start();
        service.tunnel = new ServerSocket(0, 50, loopback);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = service.tunnel.accept();
                    new Thread(() -> service.tunnel(client)).start();
                }
            } catch (IOException closed) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(service.server.getAddress().getPort()));
        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(service.tunnel.getLocalPort()));
        return service;
    }

    /** Stops; the proxy settings stay, so requests fail on this machine. */
    public void stop() {
        server.stop(0);
        https.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
    }

    // a key and certificate for the host, made by keytool; the context serves and trusts that alone
    private static SSLContext tls(String host) throws Exception {
        File store = new File(Files.createTempDirectory("idservice").toFile(), "tls.p12");
        char[] pass = "idservice".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", new String(pass), "-alias", "idservice", "-keyalg", "RSA",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host, "-validity", "2").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return tls;
    }

    // the HTTPS proxy: answers CONNECT, then carries the TLS bytes both ways to the HTTPS server
    private void tunnel(Socket client) {
        try (client; Socket to = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int ends = 0, c; ends < 4 && (c = in.read()) >= 0; ) {
                ends = c == '\r' || c == '\n' ? ends + 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(to.getOutputStream());
                    to.shutdownOutput();
                } catch (IOException gone) {
                }
            });
            up.setDaemon(true);
            up.start();
            to.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException gone) {
        }
    }

    private void card(HttpExchange ex) throws IOException {
        String record = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            gson.fromJson(record, JsonObject.class).get("idnum").getAsString();
        } catch (RuntimeException e) {
            send(ex, 400, "not a card record");
            return;
        }
        String reqID = UUID.randomUUID().toString().replace("-", "");
        records.put(reqID, record);
        send(ex, 200, reqID);
    }

    private void idInfoGet(HttpExchange ex) throws IOException {
        JsonObject req = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        String key = accounts.getProperty(req.get("userID").getAsString());
        if (key == null) {
            reply(ex, "1", "unknown user", null);
            return;
        }
        String reqId;
        try {
            byte[] plain = tdes(Cipher.DECRYPT_MODE, key, Base64.getMimeDecoder().decode(req.get("encryption").getAsString()));
            reqId = gson.fromJson(new String(plain, StandardCharsets.UTF_8), JsonObject.class).get("reqId").getAsString();
        } catch (Exception e) {
            reply(ex, "2", "request does not decrypt", null);
            return;
        }
        String record = records.get(reqId);
        if (record == null) {
            reply(ex, "3", "unknown reqId", null);
            return;
        }
        try {
            reply(ex, "0", "ok", Base64.getEncoder().encodeToString(tdes(Cipher.ENCRYPT_MODE, key, record.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            reply(ex, "4", "record does not encrypt", null);
        }
    }

    private void certRequest(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        certRequests.incrementAndGet();
        reply(ex, "403", "device authorization refused", null);
    }

    // two-key triple DES (K1 K2 K1), ECB, PKCS#5 padding
    private static byte[] tdes(int mode, String key, byte[] data) throws Exception {
        byte[] k = new byte[24];
        byte[] k16 = key.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(k16, 0, k, 0, 16);
        System.arraycopy(k16, 0, k, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }

    private void reply(HttpExchange ex, String status, String message, String data) throws IOException {
        JsonObject rsp = new JsonObject();
        rsp.addProperty("status", status);
        rsp.addProperty("message", message);
        rsp.addProperty("data", data);
        send(ex, 200, gson.toJson(rsp));
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
