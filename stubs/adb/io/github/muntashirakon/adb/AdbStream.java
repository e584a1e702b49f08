package io.github.muntashirakon.adb;

// Stand-in: libadb-android ka AdbStream (koi registry ye library nahi deti).
// Ek stream = TV se ek socket: likha hua command ke input mein jata hai, command ka output wapas aata hai.

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AdbStream implements Closeable {
  private final Socket socket;

  AdbStream(Socket socket) { this.socket = socket; }

  public InputStream openInputStream() throws IOException { return socket.getInputStream(); }

  public OutputStream openOutputStream() throws IOException { return socket.getOutputStream(); }

  @Override public void close() throws IOException { socket.close(); }
}
