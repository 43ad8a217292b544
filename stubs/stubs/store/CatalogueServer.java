/*
 * Stand-in for the sample-pack catalogue server. The store fetches its catalogue from a placeholder
 * host that can't be reached; this serves the catalogue JSON and the pack files (previews, artwork,
 * pack archives) from a folder on this machine, over HTTP on the loopback address only. A GET for
 * /some/path answers the file root/some/path; in a .json file the token {server} is replaced by this
 * server's address (http://127.0.0.1:port), so the catalogue's links lead back here. The folder also
 * holds the packs' store products (PRODUCTS_PATH), which the server hands to the billing stand-in
 * when it starts, so that the store sells the catalogue's packs at these prices. The store reads
 * the catalogue's address from the preference "store_catalogue_url" (default: the string resource of
 * the same name), which a test points at catalogueUrl().
 */
package stubs.store;

import com.android.vending.billing.InAppBillingService;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class CatalogueServer implements Closeable {
    /** Where the catalogue JSON lies under the served folder. */
    public static final String CATALOGUE_PATH = "/store/inapps/inapps2.json";
    /** The packs' store products, one a line: id, title and price in micros of USD, tab-separated. */
    public static final String PRODUCTS_PATH = "/store/inapps/products.tsv";

    private final File root;
    private final ServerSocket serverSocket;

    public CatalogueServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        for (String line : Files.readAllLines(new File(this.root, PRODUCTS_PATH).toPath())) {
            String[] product = line.split("\t");
            InAppBillingService.product(product[0], product[1], Long.parseLong(product[2]));
        }
        serverSocket = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(this::acceptLoop, "catalogue-server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public String catalogueUrl() {
        return baseUrl() + CATALOGUE_PATH;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> answer(socket), "catalogue-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null)
                return;
            // Skip the headers up to the blank line.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            }
            String[] parts = requestLine.split(" ");
            OutputStream out = s.getOutputStream();
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                respond(out, "405 Method Not Allowed", "text/plain", new byte[0], true);
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0)
                path = path.substring(0, query);
            path = java.net.URLDecoder.decode(path, "UTF-8");
            File file = new File(root, path).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                respond(out, "404 Not Found", "text/plain", new byte[0], true);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String type = "application/octet-stream";
            if (file.getName().endsWith(".json")) {
                type = "application/json; charset=utf-8";
                body = new String(body, StandardCharsets.UTF_8).replace("{server}", baseUrl()).getBytes(StandardCharsets.UTF_8);
            } else if (file.getName().endsWith(".zip")) {
                type = "application/zip";
            } else if (file.getName().endsWith(".png")) {
                type = "image/png";
            }
            respond(out, "200 OK", type, body, !parts[0].equals("HEAD"));
        } catch (IOException e) {
            // The client went away: nothing to answer.
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, boolean withBody) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (withBody)
            out.write(body);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
