package stubs;

// Stand-in: ek Android TV (device) jispar Wireless debugging ON hai. 127.0.0.2 par pairing aur connect port
// kholta hai aur 6 ank ka pairing code dikhata (print karta) hai. Wire stubs/adb wale
// AbsAdbConnectionManager ka hai. Jo install aur launch hua wo installed/launched mein rehta hai.

import net.dongliu.apk.parser.ByteArrayApkFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TvStandIn {
  public static final String HOST = "127.0.0.2";
  static final SecureRandom RND = new SecureRandom();

  public final String code;
  public final boolean noCmd; // purana TV: "cmd" nahi hai
  public final String serial = "TV" + (100000 + RND.nextInt(900000));
  public final String pairingName = "adb-" + serial + "-" + Integer.toHexString(RND.nextInt());
  public final String connectName = "adb-" + serial + "-" + Integer.toHexString(RND.nextInt());
  public final Set<String> installed = ConcurrentHashMap.newKeySet();
  public final List<String> launched = new CopyOnWriteArrayList<>();
  final Map<String, byte[]> files = new ConcurrentHashMap<>(); // TV ka apna folder
  final Set<String> trusted = ConcurrentHashMap.newKeySet();
  final ServerSocket pairing, connect;

  public TvStandIn(String code, boolean noCmd) throws IOException {
    this.code = code != null ? code : String.format("%06d", RND.nextInt(1_000_000));
    this.noCmd = noCmd;
    pairing = listen(true);
    connect = listen(false);
    System.out.println("TV " + serial + ": pairing code " + this.code + ", " + HOST
        + " pairing port " + pairingPort() + ", connect port " + connectPort());
  }

  public int pairingPort() { return pairing.getLocalPort(); }

  public int connectPort() { return connect.getLocalPort(); }

  ServerSocket listen(final boolean isPairing) throws IOException {
    final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName(HOST));
    daemon(new Runnable() { public void run() {
      try {
        while (true) {
          final Socket s = ss.accept();
          daemon(new Runnable() { public void run() {
            try (Socket c = s) {
              DataInputStream in = new DataInputStream(c.getInputStream());
              DataOutputStream out = new DataOutputStream(c.getOutputStream());
              if (isPairing) pair(in, out); else serve(in, out);
            } catch (Exception ignored) {}
          } });
        }
      } catch (IOException closed) {}
    } });
    return ss;
  }

  static void daemon(Runnable r) { Thread t = new Thread(r, "tv"); t.setDaemon(true); t.start(); }

  // Sahi code par phone ka certificate bharosemand ho jata hai.
  void pair(DataInputStream in, DataOutputStream out) throws Exception {
    String got = in.readUTF();
    in.readUTF(); // phone ka naam
    PublicKey key = publicKey(in);
    boolean ok = code.equals(got);
    if (ok) trusted.add(id(key));
    out.writeBoolean(ok);
  }

  // Connect port: token par phone ka signature, sirf bharosemand key; phir "exec:CMD".
  void serve(DataInputStream in, DataOutputStream out) throws Exception {
    byte[] token = new byte[32];
    RND.nextBytes(token);
    out.writeInt(token.length);
    out.write(token);
    PublicKey key = publicKey(in);
    byte[] sig = new byte[in.readInt()];
    in.readFully(sig);
    Signature v = Signature.getInstance("SHA256withRSA");
    v.initVerify(key);
    v.update(token);
    boolean ok = trusted.contains(id(key)) && v.verify(sig);
    out.writeBoolean(ok);
    String dest = ok ? in.readUTF() : "";
    if (dest.startsWith("exec:")) out.write(exec(dest.substring(5), in).getBytes(StandardCharsets.UTF_8));
  }

  static PublicKey publicKey(DataInputStream in) throws Exception {
    byte[] der = new byte[in.readInt()];
    in.readFully(der);
    return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
  }

  static String id(PublicKey k) { return Base64.getEncoder().encodeToString(k.getEncoded()); }

  String exec(String cmd, DataInputStream in) throws IOException {
    Matcher m;
    if (!noCmd && (m = match("cmd package install -r -S (\\d+)", cmd)) != null) {
      return install(in.readNBytes(Integer.parseInt(m.group(1))));
    }
    if ((m = match("cat > (\\S+)", cmd)) != null) {
      files.put(m.group(1), in.readAllBytes()); // stream band hone par file poori
      return "";
    }
    if ((m = match("pm install -r (\\S+)", cmd)) != null) {
      byte[] apk = files.get(m.group(1));
      return apk == null ? "Failure [INSTALL_FAILED_INVALID_URI]\n" : install(apk);
    }
    if ((m = match("rm -f (\\S+)", cmd)) != null) {
      files.remove(m.group(1));
      return "";
    }
    if ((m = match("monkey -p (\\S+) -c \\S+ 1", cmd)) != null) {
      if (!installed.contains(m.group(1))) return "** No activities found to run, monkey aborted.\n";
      launched.add(m.group(1));
      return "Events injected: 1\n";
    }
    // Any other command gets a shell "not found" reply, while a real device shell would run it.
    return "/system/bin/sh: " + cmd.trim().split("\\s+")[0] + ": not found\n";
  }

  static Matcher match(String regex, String cmd) {
    Matcher m = Pattern.compile(regex).matcher(cmd.trim());
    return m.matches() ? m : null;
  }

  // APK = zip jisme AndroidManifest.xml ho; package naam manifest se.
  String install(byte[] apk) {
    // Only checks that a package name can be parsed from the APK; a real pm install also rejects
    // unsigned or incompatible APKs, but here any parsable one counts as Success.
    try (ByteArrayApkFile f = new ByteArrayApkFile(apk)) {
      installed.add(f.getApkMeta().getPackageName());
      return "Success\n";
    } catch (Exception e) {
      return "Failure [INSTALL_PARSE_FAILED_NOT_APK: " + e.getMessage() + "]\n";
    }
  }
}
