// Stand-in for the lesson store at PlayMusicAPI.URL_HOST and its /ifiles/ downloads, which can't be
// had here: a small HTTPS server on 127.0.0.1:443. The tests' and the start's JVM settings (pom.xml)
// point www.sample-store.example at it and trust its certificate. It keeps its accounts, products
// and files in memory; the lesson contents are handed in by whoever starts it.
package fr.obderia.playmusic.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class Store {
    private static class Account {
        String password;
        int deviceLimit;
        Set<String> devices = new LinkedHashSet<>();
        Set<String> owned = new LinkedHashSet<>();
    }

    private static class Session {
        Account account;
        String device;
    }

    private final Map<String, Account> mAccounts = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> mProducts = new ConcurrentHashMap<>();
    private final Map<String, Map<String, byte[]>> mContents = new ConcurrentHashMap<>();
    private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    private final ServerSocket mServer;
    private final SSLSocketFactory mSockets;
    private volatile int mCutAt = -1;
    private volatile String mLastRange;

    /** Listens on 127.0.0.1:443 with the key store named by -Dstore.keystore and -Dstore.password. */
    public Store() throws Exception {
        char[] password = System.getProperty("store.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("store.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        factory.init(keys, password);
        // the JDK's own TLS: the provider that the app's host puts first does not serve these sockets
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        mSockets = context.getSocketFactory();
        mServer = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    Socket socket = mServer.accept();
                    Thread serve = new Thread(() -> serve(socket));
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        mServer.close();
    }

    public void addAccount(String email, String password, int deviceLimit) {
        Account account = new Account();
        account.password = password;
        account.deviceLimit = deviceLimit;
        mAccounts.put(email, account);
    }

    /** A product that accounts can be granted; its PDF is encrypted for each device that downloads it. */
    public void addProduct(String fileId, String fileName, String title, String instrument, String filesize, Map<String, byte[]> files) {
        JsonObject product = new JsonObject();
        product.addProperty("file_name", fileName);
        product.addProperty("title", title);
        product.addProperty("lang", "FR");
        product.addProperty("instrument", instrument);
        product.addProperty("filesize", filesize);
        product.addProperty("file_id", fileId);
        mProducts.put(fileId, product);
        mContents.put(fileId, files);
    }

    public void grant(String email, String fileId) {
        mAccounts.get(email).owned.add(fileId);
    }

    /** A free lesson, served unencrypted as /ifiles/{fileName}.zip. */
    public void putFreeLesson(String fileName, Map<String, byte[]> files) throws IOException {
        mFiles.put(fileName, zip(fileName, files, null));
    }

    /** Any bytes served as /ifiles/{name}.zip. */
    public void putFile(String name, byte[] data) {
        mFiles.put(name, data);
    }

    /** The next download breaks off (the connection is reset) after this many bytes of its body. */
    public void cutNextDownload(int bytes) {
        mCutAt = bytes;
    }

    public String getLastRange() {
        return mLastRange;
    }

    private void serve(Socket raw) {
        try (raw; Socket socket = mSockets.createSocket(raw, null, true)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] request = reader.readLine().split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            OutputStream out = socket.getOutputStream();
            String path = request[1];
            byte[] zip = path.startsWith("/ifiles/") && path.endsWith(".zip")
                    ? mFiles.get(path.substring("/ifiles/".length(), path.length() - 4)) : null;
            if (path.startsWith("/apanel/")) {
                String[] parts = path.substring("/apanel/".length()).split("/", -1);
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = URLDecoder.decode(parts[i], "UTF-8");
                }
                JsonObject answer = parts.length == 3 ? login(parts[0], parts[1], parts[2])
                        : parts.length == 2 ? url(parts[0], parts[1]) : error("UNKNOWN_REQUEST");
                respond(out, "200 OK", "application/json", answer.toString().getBytes(StandardCharsets.UTF_8), 0, "");
            } else if (zip != null) {
                download(raw, out, zip, headers.get("range"));
            } else {
                respond(out, "404 Not Found", "text/plain", new byte[0], 0, "");
            }
        } catch (Exception e) {
            // a reset or broken connection ends this request only
        }
    }

    private void download(Socket raw, OutputStream out, byte[] zip, String range) throws IOException {
        mLastRange = range;
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        String status = from > 0 ? "206 Partial Content" : "200 OK";
        // ranges are offered with the whole file; a part carries only its Content-Range
        String extra = from > 0 ? "Content-Range: bytes " + from + "-" + (zip.length - 1) + "/" + zip.length + "\r\n"
                : "Accept-Ranges: bytes\r\n";
        int cut = mCutAt;
        if (cut < 0) {
            respond(out, status, "application/zip", zip, from, extra);
            return;
        }
        mCutAt = -1;
        out.write(head(status, "application/zip", zip.length - from, extra));
        out.write(zip, from, cut);
        out.flush();
        // the app reads what was sent before the reset reaches it
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        raw.setSoLinger(true, 0);
        raw.close();
    }

    private static byte[] head(String status, String type, int length, String extra) {
        return ("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length + "\r\n"
                + extra + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, int from, String extra) throws IOException {
        out.write(head(status, type, body.length - from, extra));
        out.write(body, from, body.length - from);
        out.flush();
    }

    private JsonObject login(String email, String password, String device) {
        Account account = mAccounts.get(email);
        if (account == null) {
            return error("NO_EMAIL");
        }
        if (!account.password.equals(password)) {
            return error("WRONG_PASS");
        }
        account.devices.add(device);
        Session session = new Session();
        session.account = account;
        session.device = device;
        String token = UUID.randomUUID().toString();
        mSessions.put(token, session);
        JsonArray products = new JsonArray();
        for (String fileId : account.owned) {
            products.add(mProducts.get(fileId));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.addProperty("token", token);
        answer.add("products", products);
        return answer;
    }

    private JsonObject url(String fileId, String token) throws IOException {
        Session session = mSessions.get(token);
        if (session == null) {
            return error("UNKNOWN_TOKEN");
        }
        if (!session.account.owned.contains(fileId)) {
            return error("PRODUCT_NOT_FOUND");
        }
        if (session.account.devices.size() > session.account.deviceLimit) {
            return error("DEVICE_OVERFLOW");
        }
        String fileName = mProducts.get(fileId).get("file_name").getAsString();
        mFiles.put(fileId, zip(fileName, mContents.get(fileId), session.device));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        return answer;
    }

    private static JsonObject error(String error) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "ERROR");
        answer.addProperty("error", error);
        return answer;
    }

    /** The lesson's folder, its PDFs encrypted with the password when there is one. */
    private static byte[] zip(String folder, Map<String, byte[]> files, String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(folder + "/" + file.getKey()));
                zip.write(password != null && file.getKey().endsWith(".pdf") ? protect(file.getValue(), password) : file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static byte[] protect(byte[] pdf, String password) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            doc.protect(new StandardProtectionPolicy(UUID.randomUUID().toString(), password, new AccessPermission()));
            return save(doc);
        }
    }

    private static byte[] save(PDDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    /** A lesson's files: a PDF booklet of the given pages, and short WAV tracks named as the app lists them. */
    public static Map<String, byte[]> lesson(int pages, int audios, int videos) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            files.put("livret.pdf", save(doc));
        }
        for (int i = 1; i <= audios; i++) {
            files.put("audio/" + i + ".mp3", wav(200));
        }
        for (int i = 1; i <= videos; i++) {
            files.put("video/" + i + ".mp4", wav(200));
        }
        return files;
    }

    /** Mono 8-bit PCM at 8 kHz: a tone of the given length. */
    private static byte[] wav(int millis) {
        int samples = 8 * millis;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16, 4);
        writeInt(out, 1, 2);
        writeInt(out, 1, 2);
        writeInt(out, 8000, 4);
        writeInt(out, 8000, 4);
        writeInt(out, 1, 2);
        writeInt(out, 8, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (60 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xFF);
        }
    }
}
