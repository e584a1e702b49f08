package io.github.muntashirakon.adb;

// Stand-in: libadb-android ka AbsAdbConnectionManager (koi registry ye library nahi deti), sirf wo
// members jo app bulati hai. Wire plain hai (TLS/SPAKE2 nahi), stubs/java/stubs/TvStandIn ke saath:
//  pairing port: phone code + naam + certificate bhejta hai, TV true/false bolta hai.
//  connect port: TV random token bhejta hai, phone certificate + token ka signature (getPrivateKey)
//  bhejta hai, TV true/false bolta hai; phir phone destination ("exec:CMD" ya "") bhejta hai.

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

public abstract class AbsAdbConnectionManager {
  private String host;
  private int port;
  private volatile boolean connected;

  protected abstract PrivateKey getPrivateKey();

  protected abstract Certificate getCertificate();

  protected abstract String getDeviceName();

  public boolean pair(String host, int port, String pairingCode) throws Exception {
    try (Socket s = new Socket(host, port)) {
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      out.writeUTF(pairingCode);
      out.writeUTF(getDeviceName());
      writeBytes(out, getCertificate().getEncoded());
      return new DataInputStream(s.getInputStream()).readBoolean();
    }
  }

  public boolean connect(String host, int port) throws IOException {
    Socket s = open(host, port, "");
    if (s == null) return false;
    s.close();
    this.host = host;
    this.port = port;
    connected = true;
    return true;
  }

  public boolean isConnected() { return connected; }

  public void disconnect() { connected = false; }

  public AdbStream openStream(String destination) throws IOException {
    Socket s = connected ? open(host, port, destination) : null;
    if (s == null) throw new IOException("Not connected to " + host + ":" + port);
    return new AdbStream(s);
  }

  // Connect port par key sabit karo; TV mana kare to null.
  private Socket open(String host, int port, String destination) throws IOException {
    Socket s = new Socket(host, port);
    try {
      DataInputStream in = new DataInputStream(s.getInputStream());
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      byte[] token = new byte[in.readInt()];
      in.readFully(token);
      Signature sig = Signature.getInstance("SHA256withRSA");
      sig.initSign(getPrivateKey());
      sig.update(token);
      writeBytes(out, getCertificate().getEncoded());
      writeBytes(out, sig.sign());
      if (!in.readBoolean()) { s.close(); return null; }
      out.writeUTF(destination);
      out.flush();
      return s;
    } catch (Exception e) {
      s.close();
      throw e instanceof IOException ? (IOException) e : new IOException(e);
    }
  }

  static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
    out.writeInt(b.length);
    out.write(b);
  }
}
