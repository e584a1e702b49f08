/*
 * Builds a screen that finds an Android TV on the same network through DNS-SD adverts for ADB
 * wireless pairing and connect, pairs with the six-digit code the user types, and installs an APK
 * on the TV over an ADB session. onCreate starts NSD discovery and a background APK download side
 * by side. Discovery resolves services one at a time into the shared targets map, keyed by IPv4
 * address, which renderTargets draws and onGo reads. onGo chooses host and ports, sets busy and
 * hands off to runInstall on a worker thread. runInstall waits for the download, connects or pairs
 * then connects, installs, launches the app and reports through showResult, which clears busy; all
 * view updates from other threads are posted to the main-looper Handler.
 */
package com.telmevel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.muntashirakon.adb.AdbStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TV par Wireless debugging ke zariye TV app install karne wali screen.
 *
 *  1. NSD (mDNS) se TV ka wireless-debugging pairing/connect port dhoondhti hai.
 *  2. TV par dikh rahe PAIRING CODE se TV ke saath pair karti hai.
 *  3. TV APK download karti hai (cache mein) aur TV par install karti hai.
 *  4. TV par app launch bhi karti hai.
 */
public class TvInstallActivity extends Activity {

  /**
   * Starting address for download(); any redirects from it are followed by hand, for at most five
   * requests.
   */
  static final String TV_APK_URL = "https://downloads.example/TV_App.apk";
  /**
   * Opened through openUrl by both the failure-time help button and the footer button.
   */
  static final String HELP_URL = "https://wa.me/910000000000?text=TV%20App%20install%20nahi%20ho%20raha%2C%20madad%20chahiye";

  /**
   * The pairing service carries the port that goes with the six-digit code; the connect service
   * carries the port for the ADB session itself. onServiceLost clears pairPort only for the
   * pairing type.
   */
  static final String SVC_PAIRING = "_adb-tls-pairing._tcp";
  static final String SVC_CONNECT = "_adb-tls-connect._tcp";

  // Button colors.
  static final int WA_GREEN = 0xFF25D366;
  /**
   * Background of the main action button; WA_GREEN above is used only for the help button.
   */
  static final int GREEN = 0xFF1B8E3E;

  // UI
  TextView statusText, resultText, discoverText;
  ProgressBar progress;
  /**
   * A non-empty ipEdit makes onGo ignore the discovered selection and use these manual fields,
   * filling any zero port from a discovered target with the same IP.
   */
  EditText ipEdit, pairPortEdit, connectPortEdit, codeEdit;
  Button goBtn, helpBtn;
  LinearLayout tvList;
  LinearLayout manualBox; // collapsible: manual IP + ports for advanced users

  // Discovery state
  final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Held while discovery runs so the Wi-Fi driver passes multicast mDNS packets to the app;
   * released in stopDiscovery.
   */
  WifiManager.MulticastLock mcLock;
  NsdManager nsd;
  /**
   * Only listeners whose discoverServices call did not throw are stored, so stopDiscovery
   * unregisters only listeners that were actually registered.
   */
  final List<NsdManager.DiscoveryListener> discoveryListeners = new ArrayList<>();
  // Resolve ek-ek karke chalta hai (queue se).
  final ArrayDeque<Object[]> resolveQueue = new ArrayDeque<>();
  /**
   * Each queued item is {NsdServiceInfo, service type}. This flag is true while one resolveService
   * call is outstanding, and it is read and written under the activity's monitor.
   */
  boolean resolving = false;

  // TV address (pairing + connect) jo abhi mile.
  final Map<String, TvTarget> targets = Collections.synchronizedMap(new LinkedHashMap<String, TvTarget>());
  /**
   * Host key chosen by renderTargets or by tapping a row; onGo uses it only when the manual IP box
   * is empty.
   */
  String selectedHost = null;

  // Apne hi phone ka IP -- phone ke apne mDNS resolves ko hatane ke liye.
  Set<String> ownIps = new HashSet<>();

  /**
   * Set by onGo and cleared only by showResult. It also decides whether download progress is
   * written to statusText, so percentages appear only once the user is waiting on an install.
   */
  volatile boolean busy = false;
  /**
   * Written by the download thread and read by the install thread after join; volatile also covers
   * the re-download path inside runInstall.
   */
  volatile File apkFile = null;
  volatile String apkError = null;
  /**
   * runInstall joins this thread before it looks at apkFile.
   */
  Thread downloadThread;

  /**
   * One per TV IP. A port of 0 means not yet known. The ports are volatile because NSD callback
   * threads write them while runInstall's polling loop reads them.
   */
  static class TvTarget {
    String host;
    volatile int pairPort;   // _adb-tls-pairing._tcp port (pairing code wali screen)
    volatile int connectPort; // _adb-tls-connect._tcp port
    String name;
  }

  // ---------------- Lifecycle ----------------

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the display on so the phone does not sleep during a long pairing and install.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    buildUi();
    // Must run before startDiscovery so that even the first resolve results can be filtered
    // against this phone's own addresses.
    ownIps = localIps();
    startDiscovery();
    // The download starts at once, so the APK is often ready by the time the user has typed the
    // code.
    startDownload();
  }

  // ---------------- UI ----------------

  int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  /**
   * Shared text factory; line spacing adds 2 dp on top of the font's normal spacing.
   */
  TextView text(String s, float sp, int color, boolean bold) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    t.setLineSpacing(dp(2), 1.0f);
    return t;
  }

  GradientDrawable round(int color, int radiusDp) {
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(color);
    gd.setCornerRadius(dp(radiusDp));
    return gd;
  }

  /**
   * A 28 dp corner radius on a roughly 48 dp tall button gives a pill shape; all caps is turned
   * off so the mixed-case labels show as written.
   */
  Button button(String label, int bg) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextColor(Color.WHITE);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    b.setBackground(round(bg, 28));
    b.setPadding(dp(16), dp(12), dp(16), dp(12));
    return b;
  }

  /**
   * Full width, height wrapped to content, with only a top margin given in dp.
   */
  LinearLayout.LayoutParams lp(int top) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    p.topMargin = dp(top);
    return p;
  }

  /**
   * LengthFilter hard-caps typed or pasted text: 6 for the code, 5 for ports and 45 for the IP
   * box.
   */
  EditText field(String hint, int inputType, int maxLen) {
    EditText e = new EditText(this);
    e.setHint(hint);
    e.setInputType(inputType);
    e.setSingleLine(true);
    e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
    e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    return e;
  }

  /**
   * Builds the whole view tree in code, with no layout resource; fields read later by other
   * methods are assigned here.
   */
  void buildUi() {
    ScrollView sv = new ScrollView(this);
    sv.setBackgroundColor(0xFFF4F6F4);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(18), dp(18), dp(18), dp(28));
    sv.addView(root);

    // Title
    root.addView(text("📺 TV mein App lagao", 24, 0xFF111111, true));
    root.addView(text("Mobile aur TV dono ek hi WiFi par hone chahiye. Ek baar ye steps karein:",
        15, 0xFF444444, false), lp(6));

    // Steps box
    LinearLayout stepsBox = new LinearLayout(this);
    stepsBox.setOrientation(LinearLayout.VERTICAL);
    stepsBox.setBackground(round(0xFFFFFFFF, 14));
    stepsBox.setPadding(dp(14), dp(12), dp(14), dp(12));
    String[] steps = new String[]{
        "1️⃣  TV: Settings › (Device Preferences) › About › \"Build\" par 7 baar OK dabayein. \"You are a developer\" aa jayega.",
        "2️⃣  Settings › Developer options › \"Wireless debugging\" ON karein (Allow / OK).",
        "3️⃣  \"Wireless debugging\" kholein › \"Pair device with pairing code\" dabayein. TV par 6 ank ka code dikhega – wo screen khuli rakhein.",
        "4️⃣  Neeche wo code likhein aur hara button dabayein."
    };
    for (String st : steps) stepsBox.addView(text(st, 15, 0xFF222222, false), lp(6));
    root.addView(stepsBox, lp(12));

    // TV discovery section
    discoverText = text("🔍 WiFi par TV dhoondh rahe hain…", 15, 0xFF333333, true);
    root.addView(discoverText, lp(16));

    tvList = new LinearLayout(this);
    tvList.setOrientation(LinearLayout.VERTICAL);
    root.addView(tvList, lp(4));

    // Code input
    root.addView(text("TV par dikh raha 6 ank ka code:", 15, 0xFF222222, true), lp(14));
    // Digits only and at most 6 characters. onGo still checks the length, because an empty code is
    // allowed through for the connect-only path.
    codeEdit = field("123456", InputType.TYPE_CLASS_NUMBER, 6);
    codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
    codeEdit.setGravity(Gravity.CENTER);
    codeEdit.setLetterSpacing(0.3f);
    root.addView(codeEdit, lp(4));

    // Action button
    goBtn = button("📺 Jodo aur TV mein App lagao", GREEN);
    goBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onGo(); } });
    root.addView(goBtn, lp(14));

    // Progress + status + result
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setVisibility(View.GONE);
    root.addView(progress, lp(14));

    statusText = text("", 15, 0xFF333333, false);
    root.addView(statusText, lp(6));

    resultText = text("", 17, 0xFF111111, true);
    resultText.setPadding(dp(14), dp(12), dp(14), dp(12));
    resultText.setVisibility(View.GONE);
    root.addView(resultText, lp(12));

    helpBtn = button("💬 WhatsApp par madad lein", WA_GREEN);
    // Hidden at start; showResult shows it only after a failure.
    helpBtn.setVisibility(View.GONE);
    helpBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { openUrl(HELP_URL); }
    });
    root.addView(helpBtn, lp(10));

    // Advanced / fallback: manual IP + ports (agar NSD TV nahi dhundh paaya).
    manualToggle = new Button(this);
    manualToggle.setAllCaps(false);
    manualToggle.setText("TV nahi mila? IP aur port khud daalein ▾");
    manualToggle.setTextColor(0xFF1B5E20);
    manualToggle.setBackgroundColor(Color.TRANSPARENT);
    manualToggle.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        manualBox.setVisibility(manualBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
      }
    });
    root.addView(manualToggle, lp(18));

    manualBox = new LinearLayout(this);
    manualBox.setOrientation(LinearLayout.VERTICAL);
    manualBox.setBackground(round(0xFFFFFFFF, 14));
    manualBox.setPadding(dp(14), dp(10), dp(14), dp(12));
    manualBox.setVisibility(View.GONE);
    manualBox.addView(text("Pairing code wali screen par \"IP address & Port\" likha hota hai (jaise 192.168.1.5:37123). Wahi yahan daalein:",
        14, 0xFF444444, false));
    ipEdit = field("TV ka IP (192.168.1.5)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, 45);
    manualBox.addView(ipEdit, lp(6));
    pairPortEdit = field("Pairing port (code wali screen se)", InputType.TYPE_CLASS_NUMBER, 5);
    manualBox.addView(pairPortEdit, lp(4));
    manualBox.addView(text("Wireless debugging ki pehli screen par bhi \"IP address & Port\" hota hai – wo port yahan (agar TV khud na mile):",
        14, 0xFF444444, false), lp(8));
    connectPortEdit = field("Connect port (Wireless debugging screen se)", InputType.TYPE_CLASS_NUMBER, 5);
    manualBox.addView(connectPortEdit, lp(4));
    manualBox.addView(text("Tip: \"192.168.1.5:37123\" pura IP wale box mein bhi paste kar sakte hain.", 13, 0xFF666666, false), lp(6));
    root.addView(manualBox, lp(4));

    // Footer
    root.addView(text("Purana TV (Android 10 ya kam) hai? Usme Wireless debugging nahi hota – TV par \"Downloader\" app se downloads.example/TV_App.apk kholein, ya WhatsApp par madad lein.",
        13, 0xFF666666, false), lp(18));

    Button wa = new Button(this);
    wa.setAllCaps(false);
    wa.setText("💬 WhatsApp madad");
    wa.setTextColor(0xFF128C7E);
    wa.setBackgroundColor(Color.TRANSPARENT);
    wa.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { openUrl(HELP_URL); }
    });
    root.addView(wa, lp(2));

    setContentView(sv);
  }

  Button manualToggle;

  /**
   * BROWSABLE restricts the intent to handlers that accept browser links; if no app can open it,
   * the exception is swallowed and nothing happens.
   */
  void openUrl(String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
    } catch (Exception ignored) {}
  }

  /**
   * status, prog and showResult can be called from any thread, because each posts its view work to
   * the main looper.
   */
  void status(final String msg) { ui.post(new Runnable() { public void run() { statusText.setText(msg); } }); }
  /**
   * A negative pct switches the bar to indeterminate, for example while waiting on the network;
   * 0–100 shows determinate progress.
   */
  void prog(final int pct) {
    ui.post(new Runnable() { public void run() {
      progress.setVisibility(View.VISIBLE);
      if (pct < 0) { progress.setIndeterminate(true); }
      else { progress.setIndeterminate(false); progress.setProgress(pct); }
    } });
  }
  /**
   * Every exit of runInstall reaches here, either directly or through fail, so busy and the
   * disabled go button are always restored once an attempt ends.
   */
  void showResult(final boolean ok, final String msg) {
    ui.post(new Runnable() { public void run() {
      progress.setVisibility(View.GONE);
      resultText.setVisibility(View.VISIBLE);
      resultText.setText(msg);
      resultText.setBackground(round(ok ? 0xFFE3F6E8 : 0xFFFDE8E8, 14));
      resultText.setTextColor(ok ? 0xFF14532D : 0xFF7F1D1D);
      helpBtn.setVisibility(ok ? View.GONE : View.VISIBLE);
      goBtn.setEnabled(true);
      goBtn.setText(ok ? "✅ Ho gaya – dobara lagana ho to dabayein" : "🔁 Dobara koshish karein");
      busy = false;
    } });
  }

  // ---------------- mDNS discovery ----------------

  void renderTargets() {
    // Runs on the UI thread. It copies the values under the map lock so NSD threads can keep
    // adding targets while rows are drawn.
    ui.post(new Runnable() { public void run() {
      tvList.removeAllViews();
      List<TvTarget> list;
      synchronized (targets) { list = new ArrayList<>(targets.values()); }
      if (list.isEmpty()) {
        discoverText.setText("🔍 WiFi par TV dhoondh rahe hain… (TV par \"Pair device with pairing code\" screen khuli rakhein)");
        return;
      }
      // Default choice: the first target that already has a pairing port, or else the first one
      // found. Example: A has only a connect port and B has pairing port 37123, so B is selected.
      if (selectedHost == null || !targets.containsKey(selectedHost)) {
        selectedHost = list.get(0).host;
        for (TvTarget t : list) if (t.pairPort > 0) { selectedHost = t.host; break; }
      }
      discoverText.setText(list.size() == 1 ? "✅ TV mil gaya:" : "✅ " + list.size() + " TV mile – apna TV chunein:");
      for (final TvTarget t : list) {
        // The filled marker and bold text mark the selected host; "code ready" appears only while
        // a pairing port is known.
        TextView row = text((t.host.equals(selectedHost) ? "◉  " : "○  ") + "📺 " + t.name
            + "  (" + t.host + ")" + (t.pairPort > 0 ? "  • code ready" : ""),
            15, 0xFF111111, t.host.equals(selectedHost));
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setBackground(round(t.host.equals(selectedHost) ? 0xFFDDF3E2 : 0xFFFFFFFF, 10));
        row.setOnClickListener(new View.OnClickListener() {
          // Tapping a row selects it and redraws the whole list, which moves the marker and
          // highlight.
          public void onClick(View v) { selectedHost = t.host; renderTargets(); }
        });
        tvList.addView(row, lp(4));
      }
    } });
  }

  /**
   * Registers one listener for each of the two service types; results flow to enqueueResolve on
   * NSD binder threads.
   */
  void startDiscovery() {
    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (wm != null) {
        mcLock = wm.createMulticastLock("um-tv-discovery");
        // With reference counting off, the single release in stopDiscovery frees the lock whatever
        // happened before.
        mcLock.setReferenceCounted(false);
        mcLock.acquire();
      }
    } catch (Exception ignored) {}

    nsd = (NsdManager) getSystemService(NSD_SERVICE);
    // Without NSD nothing is discovered, and only the manual IP path can produce a host.
    if (nsd == null) return;
    String[] types = new String[] { SVC_PAIRING, SVC_CONNECT };
    for (final String type : types) {
      NsdManager.DiscoveryListener l = new NsdManager.DiscoveryListener() {
        public void onDiscoveryStarted(String s) {}
        public void onDiscoveryStopped(String s) {}
        public void onStartDiscoveryFailed(String s, int e) {}
        public void onStopDiscoveryFailed(String s, int e) {}
        public void onServiceFound(NsdServiceInfo info) { enqueueResolve(info, type); }
        // Adverts from one TV share the "adb-<serial>" prefix that serialOf stores in name, so
        // prefix matching finds the TV. The target stays in the map; only its pairing port is
        // cleared.
        public void onServiceLost(NsdServiceInfo info) {
          // Pairing service chali gayi -- us TV ka pairing port hata do.
          if (SVC_PAIRING.equals(type)) {
            synchronized (targets) {
              for (TvTarget t : targets.values()) {
                if (t.name != null && info.getServiceName() != null
                    && info.getServiceName().startsWith(t.name)) t.pairPort = 0;
              }
            }
            renderTargets();
          }
        }
      };
      try {
        // The listener is added to the list only after this call returns without throwing.
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l);
        discoveryListeners.add(l);
      } catch (Exception ignored) {}
    }
  }

  // Service ka instance name aisa hota hai: "adb-<serial>-<random>".
  // Aakhri '-' se pehle ka hissa match key banta hai.
  static String serialOf(String name) {
    // Example: "adb-ABC123-xYz9Qw" has its last dash at index 10, giving "adb-ABC123". For
    // "adb-XYZ" the last dash is at 3, not above 4, so the whole name is kept; null gives "".
    if (name == null) return "";
    int dash = name.lastIndexOf('-');
    return dash > 4 ? name.substring(0, dash) : name;
  }

  /**
   * Called from NSD callback threads. Synchronizing on the activity keeps the queue and the
   * resolving flag consistent with resolveNext.
   */
  synchronized void enqueueResolve(NsdServiceInfo info, String type) {
    resolveQueue.add(new Object[]{ info, type });
    resolveNext();
  }

  /**
   * Keeps at most one resolveService call in flight. The next job starts only when done() posts
   * resolveNext back to the UI thread.
   */
  synchronized void resolveNext() {
    if (resolving || nsd == null) return;
    final Object[] job = resolveQueue.poll();
    if (job == null) return;
    resolving = true;
    final String type = (String) job[1];
    try {
      nsd.resolveService((NsdServiceInfo) job[0], new NsdManager.ResolveListener() {
        public void onResolveFailed(NsdServiceInfo i, int code) { done(); }
        public void onServiceResolved(NsdServiceInfo i) {
          InetAddress host = i.getHost();
          // Only IPv4 results create targets, so a TV advertised only with IPv6 is never listed.
          if (host != null && host instanceof Inet4Address) {
            String ip = host.getHostAddress();
            if (!ownIps.contains(ip)) {
              TvTarget t;
              synchronized (targets) {
                t = targets.get(ip);
                // The lookup and the insert happen in one locked block, so two callbacks for the
                // same IP cannot create two targets.
                if (t == null) { t = new TvTarget(); t.host = ip; targets.put(ip, t); }
              }
              // Both adverts of one TV give the same serial prefix, so overwriting name on each
              // resolve keeps it stable.
              t.name = serialOf(i.getServiceName());
              if (SVC_PAIRING.equals(type)) t.pairPort = i.getPort();
              else t.connectPort = i.getPort();
              renderTargets();
            }
          }
          done();
        }
        // The flag is cleared under the same monitor that resolveNext checks, and the next resolve
        // is posted rather than started inside this callback.
        void done() {
          synchronized (TvInstallActivity.this) { resolving = false; }
          ui.post(new Runnable() { public void run() { resolveNext(); } });
        }
      });
    } catch (Exception e) {
      resolving = false; // isse fazool stall na ho jaye
    }

  }

  /**
   * Called from onDestroy. Each listener is stopped separately so one failure does not skip the
   * rest, and the list is emptied afterwards.
   */
  void stopDiscovery() {
    if (nsd != null) {
      for (NsdManager.DiscoveryListener l : discoveryListeners) {
        try { nsd.stopServiceDiscovery(l); } catch (Exception ignored) {}
      }
    }
    discoveryListeners.clear();
    try { if (mcLock != null && mcLock.isHeld()) mcLock.release(); } catch (Exception ignored) {}
  }

  /**
   * Collects every address of every interface, loopback and IPv6 included, as strings; only the
   * IPv4 entries can ever match. On an exception the set stays partial or empty, and less is
   * filtered.
   */
  static Set<String> localIps() {
    Set<String> out = new HashSet<>();
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress a : Collections.list(ni.getInetAddresses())) out.add(a.getHostAddress());
      }
    } catch (Exception ignored) {}
    return out;
  }

  @Override protected void onDestroy() { stopDiscovery(); super.onDestroy(); }

  // ---------------- APK download (cached) ----------------

  void startDownload() {
    // The outcome is either apkFile, when the download succeeds, or the exception message in
    // apkError; runInstall checks only apkFile.
    downloadThread = new Thread(new Runnable() { public void run() {
      apkError = null;
      try { apkFile = download(); }
      catch (Exception e) { apkError = String.valueOf(e.getMessage()); }
    } }, "tv-apk-download");
    downloadThread.start();
  }

  File download() throws Exception {
    // The body is written to the .part file and renamed at the end, so the ready path never holds
    // a half-written download.
    File ready = new File(getCacheDir(), "TelmeVel_TV.apk");
    File part = new File(getCacheDir(), "TelmeVel_TV.apk.part");

    // Redirects khud follow karo (zyada se zyada 5).
    String loc = TV_APK_URL;
    HttpURLConnection c = null;
    // Each pass makes one request with automatic redirects turned off. A 3xx response sets loc to
    // the next hop and loops; a 200 breaks out with c still open for reading.
    for (int i = 0; i < 5; i++) {
      c = (HttpURLConnection) new URL(loc).openConnection();
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(20000);
      c.setReadTimeout(30000);
      c.setRequestProperty("Cache-Control", "no-cache"); // hamesha naya APK
      int code = c.getResponseCode();
      if (code / 100 == 3) {
        String h = c.getHeaderField("Location");
        c.disconnect();
        if (h == null) throw new Exception("redirect");
        // The Location header is resolved against the current URL, so a relative value such as
        // "/files/x.apk" keeps the current scheme and host.
        loc = new URL(new URL(loc), h).toString();
        continue;
      }
      // Any other code becomes an "HTTP <code>" message, which runInstall's catch shows to the
      // user through shortErr.
      if (code != 200) { c.disconnect(); throw new Exception("HTTP " + code); }
      break;
    }
    // getContentLength returns -1 when the server sends no length; the total > 0 test then skips
    // percentages altogether.
    long total = c.getContentLength();
    long got = 0;
    try (InputStream in = c.getInputStream();
         FileOutputStream out = new FileOutputStream(part)) {
      byte[] buf = new byte[32768];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
        got += n;
        // Example: 3,000,000 of 12,000,000 bytes gives 3,000,000*100/12,000,000 = 25%. The long
        // arithmetic keeps got*100 from overflowing on large files.
        if (busy && total > 0) status("⬇️ TV app download ho raha hai… " + (got * 100 / total) + "%");
      }
    } finally {
      c.disconnect();
    }
    // Sanity check: ek sachha APK ek zip file hai (PK se shuru hota hai)
    try (FileInputStream f = new FileInputStream(part)) {
      int b1 = f.read(), b2 = f.read();
      if (b1 != 'P' || b2 != 'K') throw new Exception("APK file sahi nahi mili");
    }
    // The old copy is deleted first so renameTo can take its path; if the rename still fails, the
    // attempt ends with "cache error".
    if (ready.exists()) ready.delete();
    if (!part.renameTo(ready)) throw new Exception("cache error");
    return ready;
  }

  // ---------------- Install flow ----------------

  void onGo() {
    if (busy) return;
    final String code = codeEdit.getText().toString().trim();
    String manualIp = ipEdit.getText().toString().trim();

    String host = null; int pairPort = 0; int connectPort = 0;

    if (!manualIp.isEmpty()) {
      // Manual mode: IP[:port] bhi le sakte hain. "IP:port" aaya ho to parse karein.
      int c = manualIp.lastIndexOf(':');
      if (c > 0 && manualIp.indexOf(':') == c) {
        pairPortEdit.setText(manualIp.substring(c + 1));
        ipEdit.setText(manualIp.substring(0, c));
        manualIp = manualIp.substring(0, c);
      }
      host = manualIp;
      pairPort = parse(pairPortEdit.getText().toString());
      connectPort = parse(connectPortEdit.getText().toString());
      // Agar NSD ne ye IP bhi dhundha hai to uske port use karein.
      TvTarget t = targets.get(host);
      if (t != null) { if (pairPort == 0) pairPort = t.pairPort; if (connectPort == 0) connectPort = t.connectPort; }
    } else if (selectedHost != null && targets.containsKey(selectedHost)) {
      TvTarget t = targets.get(selectedHost);
      host = t.host; pairPort = t.pairPort; connectPort = t.connectPort;
    }

    // Reached when the manual box is empty and nothing has been discovered or selected.
    if (host == null) {
      showResult(false, "❌ TV nahi mila.\n\n"
          + "• Mobile aur TV ek hi WiFi par hain?\n"
          + "• TV par Wireless debugging ON hai aur \"Pair device with pairing code\" screen khuli hai?\n\n"
          + "Ya \"IP aur port khud daalein\" mein TV ka IP daalein.");
      manualBox.setVisibility(View.VISIBLE);
      return;
    }
    // An empty code is allowed, because a known connect port may succeed without pairing when the
    // TV already trusts this phone; runInstall asks for the code only if that connect fails.
    if (!code.isEmpty() && code.length() != 6) {
      showResult(false, "❌ Code 6 ank ka hona chahiye (TV par jo dikh raha hai).");
      return;
    }

    // busy is set on the UI thread before the worker starts, so a second tap returns at the top of
    // onGo.
    busy = true;
    goBtn.setEnabled(false);
    goBtn.setText("⏳ Kaam chal raha hai…");
    resultText.setVisibility(View.GONE);
    helpBtn.setVisibility(View.GONE);

    final String fHost = host; final int fPairPort = pairPort; final int fConnectPort = connectPort;
    new Thread(new Runnable() { public void run() { runInstall(fHost, fPairPort, fConnectPort, code); } },
        "tv-install").start();
  }

  /**
   * Any blank or non-numeric text gives 0, which callers treat as "port unknown".
   */
  static int parse(String s) {
    try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
  }

  /**
   * Ethernet counts the same as Wi-Fi. If the check throws, it returns true so that no warning
   * appears; the result only changes a status line.
   */
  boolean onWifi() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      return ni != null && ni.isConnected()
          && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET);
    } catch (Exception e) { return true; }
  }

  /**
   * Runs on the "tv-install" thread. Steps run in a fixed order: download, connect or pair,
   * install, launch, report.
   */
  void runInstall(String host, int pairPort, int connectPort, String code) {
    try {
      prog(-1); // indeterminate while we do handshake etc.
      if (!onWifi()) status("⚠️ Mobile WiFi par nahi lag raha – phir bhi koshish kar rahe hain…");

      // 1) Pehle APK download poora hone ka wait.
      status("⬇️ TV app download ho raha hai…");
      // Waits for the background download. If that produced no file, one more synchronous download
      // runs here, and its exception falls through to the catch below.
      if (downloadThread != null) downloadThread.join();
      if (apkFile == null || !apkFile.exists()) {
        // fir try karein
        apkError = null;
        apkFile = download();
      }
      File apk = apkFile;

      UmAdbManager mgr = UmAdbManager.get(this);
      // Drops any session left on the manager before connecting again.
      try { mgr.disconnect(); } catch (Exception ignored) {}

      // 2) Connect -- pehle mDNS se mila CONNECT port, turant connect.
      boolean connected = false;
      // Trying the connect port first lets a TV that is already paired skip pairing and the code.
      if (connectPort > 0) {
        status("🔗 TV se jud rahe hain (" + host + ")…");
        connected = tryConnect(mgr, host, connectPort);
      }

      // Agar nahi jud paya, to pairing karo (code se) phir connect.
      if (!connected) {
        if (code.isEmpty()) {
          fail("❌ TV par dikh raha 6 ank ka pairing code daalein.\n\n(TV: Wireless debugging › \"Pair device with pairing code\")");
          return;
        }
        if (pairPort <= 0) {
          fail("❌ TV ka pairing port nahi mila.\n\nTV par \"Pair device with pairing code\" screen khuli rakhein, 5 second rukein aur dobara dabayein. Ya \"IP aur port khud daalein\" mein code wali screen ka IP:port daalein.");
          return;
        }
        status("🤝 TV se pairing ho rahi hai…");
        boolean paired;
        try { paired = mgr.pair(host, pairPort, code); }
        catch (Throwable t) { log("pair", t); paired = false; }
        if (!paired) {
          fail("❌ Pairing nahi hui. Code galat ho sakta hai ya TV par code wali screen band ho gayi.\n\nTV par dobara \"Pair device with pairing code\" dabayein aur naya code daalein.");
          return;
        }
        status("✅ Pairing ho gayi. Ab TV se jud rahe hain…");

        // Pair ke baad discovery se CONNECT port aane ka 20 second tak wait.
        long deadline = System.currentTimeMillis() + 20_000;
        while (connectPort <= 0 && System.currentTimeMillis() < deadline) {
          TvTarget t = targets.get(host);
          if (t != null && t.connectPort > 0) { connectPort = t.connectPort; break; }
          Thread.sleep(500);
        }
        // Manual mode mein escape hatch: seller ne khud CONNECT port box mein daala ho
        // (Wireless debugging ki pehli screen wala) -- to wahi use karein.
        if (connectPort <= 0) connectPort = parse(readOnUi(connectPortEdit));

        if (connectPort <= 0) {
          fail("❌ Pairing ho gayi, lekin TV ka connect port nahi mila.\n\nTV par Wireless debugging ki pehli screen par \"IP address & Port\" dekhein, wo port \"IP aur port khud daalein\" › Connect port mein daalein aur dobara dabayein (code ki zarurat nahi).");
          return;
        }
        connected = tryConnect(mgr, host, connectPort);
        // One retry after 2 seconds, and only if discovery has meanwhile reported a connect port
        // that differs from the one that just failed.
        if (!connected) {
          // Ek baar aur try, agar discovery ne naya connect port diya ho
          Thread.sleep(2000);
          TvTarget t = targets.get(host);
          if (t != null && t.connectPort > 0 && t.connectPort != connectPort) {
            connected = tryConnect(mgr, host, t.connectPort);
          }
        }
        if (!connected) {
          fail("❌ TV se connect nahi ho paya.\n\nTV par Wireless debugging ON rakhein aur dobara koshish karein.");
          return;
        }
      }

      // 3) Install -- pehle stream install, phir backup.
      status("📦 TV mein app install ho raha hai… (TV band na karein)");
      // Success is judged by the word "Success" appearing anywhere in the package manager's
      // output; otherwise the push-then-install path is tried.
      String out = streamInstall(mgr, apk);
      boolean ok = out.contains("Success");
      if (!ok) {
        log("stream-install: " + out, null);
        status("📦 Doosre tareeke se install kar rahe hain…");
        out = pushInstall(mgr, apk);
        ok = out.contains("Success");
      }
      if (!ok) {
        // shortErr keeps the TV's reply to 180 characters, so a long failure text does not flood
        // the result box.
        fail("❌ TV mein install nahi hua.\n\nTV ka jawab: " + shortErr(out) +
            "\n\nAgar TV par \"Play Protect\" ka message aaye to \"Install anyway\" chunein.");
        return;
      }

      // 4) Launch.
      String pkg = "com.telmevel.tv";
      try {
        PackageInfo pi = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (pi != null && pi.packageName != null) pkg = pi.packageName;
      } catch (Exception ignored) {}
      try {
        // monkey with one event in the LEANBACK_LAUNCHER category starts the package's TV launcher
        // activity. A failure here is ignored, because the install has already succeeded.
        exec(mgr, "monkey -p " + pkg + " -c android.intent.category.LEANBACK_LAUNCHER 1");
      } catch (Exception ignored) {}

      // Closes the ADB session before the success message is shown.
      try { mgr.disconnect(); } catch (Exception ignored) {}
      showResult(true, "✅ Ho gaya! Ujjain Market TV app aapke TV mein lag gaya.\n\n"
          + "TV ke Apps mein \"Ujjain Market\" dekhein.\n\n"
          + "🔒 Zaroori: ab TV par Settings › Developer options › Wireless debugging OFF kar dein.");
    } catch (Throwable t) {
      log("install", t);
      fail("❌ Kuch gadbad ho gayi: " + shortErr(String.valueOf(t.getMessage()))
          + "\n\nWiFi aur TV ki Wireless debugging check karke dobara koshish karein.");
      // Runs only on an unexpected throwable, after the failure has been reported.
      UmAdbManager.reset();
    }
  }

  void fail(String msg) { showResult(false, msg); }

  /**
   * Example: a 250-character reply becomes its first 180 characters plus "…"; null becomes an
   * empty string.
   */
  static String shortErr(String s) {
    if (s == null) return "";
    s = s.trim();
    return s.length() > 180 ? s.substring(0, 180) + "…" : s;
  }

  // Background thread se UI field padhne ka tarika (UI thread par padh kar 2 second tak wait).
  String readOnUi(final EditText e) {
    final String[] v = new String[]{ "" };
    final Object lock = new Object();
    ui.post(new Runnable() { public void run() { synchronized (lock) { v[0] = e.getText().toString(); lock.notifyAll(); } } });
    synchronized (lock) { try { lock.wait(2000); } catch (InterruptedException ignored) {} }
    return v[0];
  }

  static void log(String tag, Throwable t) {
    Log.w("UMTv", tag, t);
  }

  /**
   * An already-open session counts as success. On any throwable the manager is disconnected so no
   * half-open state is left, and false is returned.
   */
  boolean tryConnect(UmAdbManager mgr, String host, int port) {
    try {
      if (mgr.isConnected()) return true;
      return mgr.connect(host, port);
    } catch (Throwable t) {
      log("connect " + host + ":" + port, t);
      try { mgr.disconnect(); } catch (Exception ignored) {}
      return false;
    }
  }

  // install -r -S <size> : package STREAM karo (no file push needed). Output: "Success" / "Failure [...]"
  String streamInstall(UmAdbManager mgr, File apk) throws Exception {
    // "install -S" reads exactly this many bytes from stdin. The length is taken from the file
    // before copying, and the whole file must then be written.
    long len = apk.length();
    AdbStream stream = mgr.openStream("exec:cmd package install -r -S " + len);
    try {
      OutputStream out = stream.openOutputStream();
      copyWithProgress(apk, out, len);
      out.flush();
      return readAll(stream.openInputStream());
    } finally {
      try { stream.close(); } catch (Exception ignored) {}
    }
  }

  // Backup: file tmp location par push karo, phir package manager ko do.
  String pushInstall(UmAdbManager mgr, File apk) throws Exception {
    // cat writes the stream's input to a fixed path on the TV. The 500 ms pause before close and
    // 1000 ms after give the file time to land before pm install. The temporary file is removed
    // afterwards; a failed removal is ignored.
    String tmp = "/data/local/tmp/telmevel_tv.apk";
    AdbStream stream = mgr.openStream("exec:cat > " + tmp);
    try {
      OutputStream out = stream.openOutputStream();
      copyWithProgress(apk, out, apk.length());
      out.flush();
      // stdin band karne par cat apna kaam poora karke end hota hai.
    } finally {
      // Thoda wait uske baad install karein taaki file poori flush ho jaye.
      Thread.sleep(500);
      try { stream.close(); } catch (Exception ignored) {}
    }
    Thread.sleep(1000);
    String out = exec(mgr, "pm install -r " + tmp);
    try { exec(mgr, "rm -f " + tmp); } catch (Exception ignored) {}
    return out;
  }

  /**
   * Reports percent after each 16 KB chunk. Example: 4 MB of an 8 MB APK gives 50. Math.max(1,
   * total) prevents division by zero on an empty file. At the end the bar switches to
   * indeterminate while the TV answers.
   */
  void copyWithProgress(File src, OutputStream out, long total) throws Exception {
    long done = 0;
    try (FileInputStream in = new FileInputStream(src)) {
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
        done += n;
        prog((int) (done * 100 / Math.max(1, total)));
      }
    }
    prog(-1);
  }

  /**
   * Opens a shell command stream, writes nothing to it, and returns all output until the stream
   * ends.
   */
  String exec(UmAdbManager mgr, String cmd) throws Exception {
    AdbStream stream = mgr.openStream("exec:" + cmd);
    try {
      return readAll(stream.openInputStream());
    } finally {
      try { stream.close(); } catch (Exception ignored) {}
    }
  }

  /**
   * A read error just ends the loop and keeps the bytes already read, so a closed stream still
   * returns its output. The bytes are decoded as UTF-8.
   */
  static String readAll(InputStream in) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    try {
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
    } catch (Exception ignored) {} // stream close hone ke baad read break ho sakta hai -- fine
    return bo.toString("UTF-8");
  }
}
