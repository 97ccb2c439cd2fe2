import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the app's backend: one HTTPS listener on 127.0.0.1 answering every host of the
 * hosts file, and a plain HTTP one on port 80 for the web pages the app opens by http://.
 * Usage: java Server <dir with seed.json> [port]. Keystore: <dir>/build/server.p12,
 * uploads and generated media: <dir>/build/uploads, served at /files/<name>; web pages: <dir>/www.
 */
public final class Server {
    static File uploads;
    static File seed;
    static File www;
    /** The address it listens on: 127.0.0.1 unless SERVER_IP names another loopback address. */
    static final String IP = System.getenv().getOrDefault("SERVER_IP", "127.0.0.1");
    static final AtomicInteger UPLOAD_NO = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--probe")) System.exit(probe() ? 0 : 1);
        File dir = new File(args.length > 0 ? args[0] : ".");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        uploads = new File(dir, "build/uploads");
        uploads.mkdirs();
        for (File old : uploads.listFiles()) old.delete();
        seed = new File(dir, "seed.json");
        www = new File(dir, "www");
        Api.load(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "build/server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(IP, port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(IP, 80), 64);
        http.createContext("/", Server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        log("listening on " + IP + ":" + port + " and :80");
    }

    /** True when something on 127.0.0.1:443 answers an HTTPS request (certificate not checked). */
    static boolean probe() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {
                }

                public void checkServerTrusted(X509Certificate[] c, String a) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            try (Socket s = ctx.getSocketFactory().createSocket(IP, 443)) {
                s.setSoTimeout(3000);
                s.getOutputStream().write("GET /kkServer20/teacher/options HTTP/1.0\r\nHost: server.example\r\n\r\n".getBytes());
                byte[] head = new byte[12];
                int n = s.getInputStream().read(head);
                return n > 0 && new String(head, 0, n).startsWith("HTTP/1.");
            }
        } catch (Exception e) {
            return false;
        }
    }

    static void log(String s) {
        System.out.println(s);
        System.out.flush();
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
            if (ex.getRequestMethod().equals("GET") && path.startsWith("/files/")) {
                File f = new File(uploads, path.substring(7));
                if (f.getName().contains("..") || !f.isFile()) {
                    send(ex, 404, "text/plain", "not found".getBytes());
                } else {
                    send(ex, 200, mime(f.getName()), Files.readAllBytes(f.toPath()));
                }
                return;
            }
            File page = new File(www, path);
            if (ex.getRequestMethod().equals("GET") && !path.contains("..") && page.isFile()) {
                send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
                return;
            }
            if (ex.getRequestMethod().equals("GET") && path.equals("/mms/html/teavideo.html")) {
                Api.Req q = new Api.Req();
                readParams(ex.getRequestURI().getRawQuery(), q);
                String html = Api.lessonPage(q.s("vid", ""));
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                        (html == null ? "<h1>没有这个视频</h1>" : html).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.equals("/stub/reset")) {
                // For tests: back to the seeded state.
                synchronized (Api.class) {
                    Api.load(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
                }
                send(ex, 200, "application/json; charset=utf-8", "{\"errorCode\":0,\"errorMsg\":\"\",\"content\":{}}".getBytes());
                return;
            }
            Api.Req r = new Api.Req();
            r.method = ex.getRequestMethod();
            r.path = path;
            readParams(ex.getRequestURI().getRawQuery(), r);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                readMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
            } else if (body.length > 0) {
                readParams(new String(body, StandardCharsets.UTF_8), r);
            }
            Object[] res = Api.dispatch(r);
            send(ex, (Integer) res[0], "application/json; charset=utf-8",
                    ((String) res[1]).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8",
                        "{\"errorCode\":500,\"errorMsg\":\"server error\",\"content\":{}}".getBytes());
            } catch (Exception ignored) {
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    static String mime(String name) {
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    static void readParams(String q, Api.Req r) throws Exception {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8");
            String v = e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8");
            r.p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static void readMultipart(byte[] body, String boundary, Api.Req r) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
            String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2;
            byte[] data = java.util.Arrays.copyOfRange(body, hdrEnd + 4, Math.max(hdrEnd + 4, dataEnd));
            String name = attr(headers, "name");
            String filename = attr(headers, "filename");
            if (name != null) {
                if (filename != null) {
                    r.f.computeIfAbsent(name, x -> new ArrayList<>()).add(new Api.Part(filename, data));
                } else {
                    r.p.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    static String attr(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- media

    /** Stores an upload under build/uploads; the extension comes from the bytes. Returns its URL. */
    static String store(byte[] data) throws Exception {
        String ext = data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 ? "jpg"
                : data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' ? "png"
                : data.length > 3 && (data[0] == 'I' && data[1] == 'D' && data[2] == '3'
                || (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0) ? "mp3" : "bin";
        String name = "u" + System.currentTimeMillis() + "-" + UPLOAD_NO.incrementAndGet() + "." + ext;
        Files.write(new File(uploads, name).toPath(), data);
        return Api.FILES + name;
    }

    /** Width and height of a stored image, or null when it is not a readable image. */
    static int[] size(String url) {
        try {
            BufferedImage img = ImageIO.read(new File(uploads, url.substring(url.lastIndexOf('/') + 1)));
            return img == null ? null : new int[]{img.getWidth(), img.getHeight()};
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes a rotated (clockwise) copy of a stored image and returns the copy's URL. */
    static String rotate(String url, int angle) throws Exception {
        String name = url.substring(url.lastIndexOf('/') + 1);
        BufferedImage src = ImageIO.read(new File(uploads, name));
        if (src == null) throw new IllegalStateException("not an image: " + name);
        int w = src.getWidth(), h = src.getHeight();
        boolean swap = angle == 90 || angle == 270;
        BufferedImage dst = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        AffineTransform at = new AffineTransform();
        if (angle == 90) at.translate(h, 0);
        else if (angle == 180) at.translate(w, h);
        else at.translate(0, w);
        at.rotate(Math.toRadians(angle));
        Graphics2D g = dst.createGraphics();
        g.drawImage(src, at, null);
        g.dispose();
        String base = name.replaceAll("(-r\\d+)?\\.[a-z0-9]+$", "");
        String out = base + "-r" + UPLOAD_NO.incrementAndGet() + ".jpg";
        ImageIO.write(dst, "jpg", new File(uploads, out));
        return Api.FILES + out;
    }

    /**
     * Draws a seeded image: pages ("p...") are ruled sheets with pencil strokes, every other kind is
     * a plain tile with a disc. Colours come from the name so each file looks different.
     */
    static void image(String name, int w, int h) throws Exception {
        Random rnd = new Random(name.hashCode());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color tint = Color.getHSBColor(rnd.nextFloat(), 0.35f, 0.95f);
        if (name.startsWith("p")) {
            g.setColor(new Color(253, 251, 244));
            g.fillRect(0, 0, w, h);
            g.setColor(tint);
            g.fillRect(0, 0, w, h / 14);
            g.setStroke(new BasicStroke(1.5f));
            g.setColor(new Color(190, 205, 230));
            for (int y = h / 8; y < h - 20; y += h / 16) g.drawLine(30, y, w - 30, y);
            g.setColor(new Color(225, 120, 120));
            g.drawLine(70, h / 14, 70, h);
            g.setColor(new Color(60, 60, 90));
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (int y = h / 8; y < h - 20; y += h / 16) {
                int x = 90;
                while (x < w - 80 && rnd.nextInt(9) > 0) {
                    int len = 20 + rnd.nextInt(40);
                    g.drawLine(x, y - 8 - rnd.nextInt(14), x + len, y - 8 - rnd.nextInt(14));
                    x += len + 15 + rnd.nextInt(25);
                }
            }
        } else {
            g.setColor(tint);
            g.fillRect(0, 0, w, h);
            g.setColor(tint.darker());
            int d = Math.min(w, h) * 2 / 3;
            g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        }
        g.dispose();
        ImageIO.write(img, "jpg", new File(uploads, name));
    }

    /** Writes a silent MPEG-1 layer III file (32 kbit/s, 44.1 kHz, mono) of the given length. */
    static void silentMp3(String name, int seconds) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int frames = Math.max(1, seconds) * 44100 / 1152 + 1;
        byte[] frame = new byte[104];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x10;
        frame[3] = (byte) 0xc4;
        for (int i = 0; i < frames; i++) out.write(frame);
        Files.write(new File(uploads, name).toPath(), out.toByteArray());
    }

}
