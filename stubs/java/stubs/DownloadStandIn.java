package stubs;

// Stand-in: TV_APK_URL ke peeche ka download server, isi machine par HTTPS port 443 par. pom.xml ki JVM
// settings (jdk.net.hosts.file = stubs/hosts, javax.net.ssl.trustStore) downloads.example ko yahan bhejti hain.
// /TV_App.apk redirect deta hai, /files/TV_App.apk file (shuru mein aapt se bana TV app ka APK).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadStandIn {
  public static byte[] apk;
  public static volatile byte[] file; // jo abhi diya jata hai
  public static volatile long slowMs; // dheema network: file itne ms mein 5 tukdon mein aati hai
  static HttpsServer server;

  public static synchronized void start() throws Exception {
    if (server != null) return;
    file = apk = Files.readAllBytes(Paths.get(System.getProperty("build.dir"), "TV_App.apk"));
    char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (path.equals("/TV_App.apk")) {
          x.getResponseHeaders().add("Location", "/files/TV_App.apk");
          x.sendResponseHeaders(302, -1);
        } else if (path.equals("/files/TV_App.apk")) {
          byte[] b = file;
          x.sendResponseHeaders(200, b.length);
          for (int o = 0, step = b.length / 5 + 1; o < b.length; o += step) {
            try { Thread.sleep(slowMs / 5); } catch (InterruptedException e) { throw new IOException(e); }
            x.getResponseBody().write(b, o, Math.min(step, b.length - o));
            x.getResponseBody().flush();
          }
        } else {
          x.sendResponseHeaders(404, -1);
        }
        x.close();
      }
    });
    server.start();
  }
}
