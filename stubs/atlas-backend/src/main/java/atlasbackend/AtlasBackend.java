// Stand-in for the atlas content server (not available here): serves stubs/atlas-backend/data, zipping on request.
// JDK only (com.sun.net.httpserver); it is compiled as a test source, so no Android classes.
package atlasbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Routes on the query parameter cmsszi under /index.php or /index.php/:
 * mobilebaseservice (zip of the atlas XML and map/ icons), mobileregionservice with POI_R=n
 * (zip of data/regions/n; region 0, the paid content, is always refused) and mobileupdateservice
 * (region ids and timestamps read from the atlas XML). Everything else is 404.
 */
public final class AtlasBackend {
    private final File dataDir;
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public AtlasBackend(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Binds 127.0.0.1:port (0 picks a free port) and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A copy of the request URIs ("/path?query") received so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (requests) {
                requests.add(ex.getRequestURI().toString());
            }
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            String service = path.equals("/index.php") || path.equals("/index.php/") ? query.get("cmsszi") : null;
            File base = new File(dataDir, "mobilebaseservice");
            if ("mobilebaseservice".equals(service)) {
                sendZip(ex, "mobilebaseservice.zip", base, "mobilebaseservice.cms.xml", "map");
            } else if ("mobileregionservice".equals(service)) {
                String poi = query.getOrDefault("POI_R", "");
                String region = poi.matches("[0-9]{1,9}") ? String.valueOf(Integer.parseInt(poi)) : null;
                File dir = region == null ? null : new File(dataDir, "regions/" + region);
                if ("0".equals(region)) {
                    // Paid content: no voucher, receipt or switch unlocks it here.
                    text(ex, 403, "purchase required");
                } else if (dir != null && dir.isDirectory()) {
                    sendZip(ex, region + ".zip", dir, dir.list());
                } else {
                    text(ex, 404, "no such region");
                }
            } else if ("mobileupdateservice".equals(service)) {
                send(ex, 200, "text/xml", updateList(new File(base, "mobilebaseservice.cms.xml")));
            } else {
                text(ex, 404, "not found");
            }
        } catch (IOException | RuntimeException e) {
            text(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** Zips the named children of dir (files, or folders recursively) that exist, at the zip root. */
    private static void sendZip(HttpExchange ex, String fileName, File dir, String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Arrays.sort(names);
            for (String name : names) {
                addToZip(zip, new File(dir, name), name);
            }
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private static void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            zip.putNextEntry(new ZipEntry(entryName + "/"));
            zip.closeEntry();
            String[] children = file.list();
            Arrays.sort(children);
            for (String child : children) {
                addToZip(zip, new File(file, child), entryName + "/" + child);
            }
        } else if (file.isFile()) {
            zip.putNextEntry(new ZipEntry(entryName));
            Files.copy(file.toPath(), zip);
            zip.closeEntry();
        }
    }

    /** Every region of the atlas XML as id (its first attribute) and timestamp, in document order. */
    private static byte[] updateList(File atlasXml) throws IOException {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n");
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        try (InputStream in = new FileInputStream(atlasXml)) {
            XMLStreamReader xml = factory.createXMLStreamReader(in);
            boolean inRegion = false;
            while (xml.hasNext()) {
                int event = xml.next();
                String name = event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT ? xml.getLocalName() : "";
                if (event == XMLStreamConstants.START_ELEMENT && name.equalsIgnoreCase("region")) {
                    inRegion = true;
                    out.append("  <region id=\"").append(escape(xml.getAttributeValue(0))).append("\">");
                } else if (event == XMLStreamConstants.START_ELEMENT && inRegion && name.equalsIgnoreCase("timestamp")) {
                    out.append("<timestamp>").append(escape(xml.getElementText().trim())).append("</timestamp>");
                } else if (event == XMLStreamConstants.END_ELEMENT && name.equalsIgnoreCase("region")) {
                    inRegion = false;
                    out.append("</region>\n");
                }
            }
            xml.close();
        } catch (XMLStreamException e) {
            throw new IOException("cannot read " + atlasXml, e);
        }
        return out.append("</update>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void text(HttpExchange ex, int status, String message) throws IOException {
        send(ex, status, "text/plain", (message + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Args: [port] [dataDir], defaults 0 and stubs/atlas-backend/data. Prints the URL and runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/atlas-backend/data");
        AtlasBackend backend = new AtlasBackend(data);
        backend.start(port);
        System.out.println(backend.url());
    }
}
