package com.telmevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.DownloadStandIn;
import stubs.Phone;
import stubs.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class TvInstallActivityTest {
  static final String TV_PKG = "com.telmevel.tv";

  /**
   * Runs once per class, and start() returns early if a server already exists, so one HTTPS server
   * on port 443 serves every test.
   */
  @BeforeClass public static void server() throws Exception { DownloadStandIn.start(); }

  /**
   * Without this reset, a test that swaps in a bad file, adds delay or leaves a connected manager
   * would change the outcome of the next test.
   */
  @After public void clean() {
    UmAdbManager.reset();
    DownloadStandIn.file = DownloadStandIn.apk;
    DownloadStandIn.slowMs = 0;
  }

  /**
   * setupActivity takes the screen through create, start and resume, so the background download
   * and NSD discovery are already running when a test begins.
   */
  static TvInstallActivity open() { return Robolectric.setupActivity(TvInstallActivity.class); }

  // Hara button dabao aur kaam khatam hone tak UI chalao; result ka text wapas.
  static String go(TvInstallActivity a) throws Exception {
    a.goBtn.performClick();
    Phone.idle();
    // Waits at most 2400 × 50 ms = 120 s, draining the main looper on each pass so results posted
    // from worker threads reach the views; the assert below fails if the work is still busy after
    // that.
    for (int i = 0; i < 2400 && a.busy; i++) { Thread.sleep(50); Phone.idle(); }
    assertFalse(a.busy);
    return a.resultText.getText().toString();
  }

  static void assertInstalledAndLaunched(TvInstallActivity a, TvStandIn tv, String result) {
    // The actual result is the assertion message, so a failure shows what the screen said.
    assertTrue(result, result.startsWith("✅ Ho gaya!"));
    assertTrue(tv.installed.contains(TV_PKG));
    assertEquals(Arrays.asList(TV_PKG), tv.launched);
    assertEquals(View.GONE, a.helpBtn.getVisibility());
  }

  static void assertHelp(TvInstallActivity a, String result, String expected) {
    assertTrue(result, result.startsWith(expected));
    assertEquals(View.VISIBLE, a.helpBtn.getVisibility());
  }

  // ---------------- Screen ----------------

  @Test public void opensScreenWithStepsCodeBoxAndManualToggle() {
    TvInstallActivity a = open();
    // Phone.texts joins only visible views and shows an empty EditText as "[ hint ]", so the check
    // below finds an empty box whose hint is 123456.
    String all = Phone.texts(a.getWindow().getDecorView());
    assertTrue(all.contains("📺 TV mein App lagao"));
    for (String step : new String[]{"1️⃣", "2️⃣", "3️⃣", "4️⃣"}) assertTrue(all.contains(step));
    assertTrue(all.contains("📺 Jodo aur TV mein App lagao"));
    assertTrue(all.contains("Purana TV (Android 10 ya kam)"));
    assertTrue(all.contains("💬 WhatsApp madad"));
    assertTrue(all.contains("[ 123456 ]"));
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(View.GONE, a.manualBox.getVisibility());
    a.manualToggle.performClick();
    assertEquals(View.VISIBLE, a.manualBox.getVisibility());
    a.manualToggle.performClick();
    assertEquals(View.GONE, a.manualBox.getVisibility());
  }

  @Test public void bothWhatsAppButtonsOpenHelpUrl() {
    TvInstallActivity a = open();
    ViewGroup root = (ViewGroup) a.manualBox.getParent();
    // The second WhatsApp button is taken as the last child of manualBox's parent, so reordering
    // that layout breaks this test.
    View[] buttons = { a.helpBtn, root.getChildAt(root.getChildCount() - 1) };
    for (View b : buttons) {
      b.performClick();
      Intent i = shadowOf(a).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, i.getAction());
      assertEquals(TvInstallActivity.HELP_URL, i.getDataString());
    }
  }

  @Test public void leavingStopsDiscoveryAndReleasesMulticastLock() {
    ActivityController<TvInstallActivity> c = Robolectric.buildActivity(TvInstallActivity.class).setup();
    TvInstallActivity a = c.get();
    NsdManager nsd = Phone.nsd(a);
    assertTrue(a.mcLock.isHeld());
    // Exactly one pairing-discovery listener is registered while resumed; after destroy the shadow
    // returns null for both service types, which means every listener was removed.
    assertEquals(1, shadowOf(nsd).getDiscoveryListeners(TvInstallActivity.SVC_PAIRING).size());
    c.pause().stop().destroy();
    assertFalse(a.mcLock.isHeld());
    assertNull(shadowOf(nsd).getDiscoveryListeners(TvInstallActivity.SVC_PAIRING));
    assertNull(shadowOf(nsd).getDiscoveryListeners(TvInstallActivity.SVC_CONNECT));
  }

  // ---------------- Discovery ----------------

  @Test public void discoveryListsTvsLeavesOwnAddressOutAndTracksCodeReady() throws Exception {
    TvInstallActivity a = open();
    Phone.serviceFound(a, TvInstallActivity.SVC_PAIRING, "adb-PHONE-x1", "127.0.0.1", 40001);
    assertEquals(0, a.tvList.getChildCount());
    Phone.serviceFound(a, TvInstallActivity.SVC_CONNECT, "adb-TVA-c1", "127.0.0.3", 40002);
    NsdServiceInfo pairingB = Phone.serviceFound(a, TvInstallActivity.SVC_PAIRING, "adb-TVB-p2", "127.0.0.2", 40003);
    // One row per TV, whichever service type found it; the first TV found (TVA) is selected
    // automatically.
    assertEquals(2, a.tvList.getChildCount());
    assertEquals("127.0.0.3", a.selectedHost);
    TextView rowB = (TextView) a.tvList.getChildAt(1);
    assertTrue(rowB.getText().toString(), rowB.getText().toString().endsWith("(127.0.0.2)  • code ready"));

    // Clicking a row selects that TV's host, and the selected row is drawn with a leading "◉".
    rowB.performClick();
    Phone.idle();
    assertEquals("127.0.0.2", a.selectedHost);
    assertTrue(((TextView) a.tvList.getChildAt(1)).getText().toString().startsWith("◉"));

    for (NsdManager.DiscoveryListener l : shadowOf(Phone.nsd(a)).getDiscoveryListeners(TvInstallActivity.SVC_PAIRING)) {
      // Losing only the pairing service keeps the row (child 1 still exists) but drops its "code
      // ready" mark.
      l.onServiceLost(pairingB);
    }
    Phone.idle();
    assertFalse(((TextView) a.tvList.getChildAt(1)).getText().toString().contains("code ready"));
  }

  // ---------------- Download ----------------

  @Test public void downloadFollowsRedirectIntoCache() throws Exception {
    TvInstallActivity a = open();
    // Waits up to 30 s for the startup download, which must follow the 302 from /TV_App.apk to
    // /files/TV_App.apk.
    a.downloadThread.join(30_000);
    assertEquals(new File(a.getCacheDir(), "TelmeVel_TV.apk"), a.apkFile);
    assertArrayEquals(DownloadStandIn.apk, Files.readAllBytes(a.apkFile.toPath()));
  }

  @Test public void notAnApkIsRefusedThenFetchedAgainAtGreenButton() throws Exception {
    // HTML bytes are not an APK, so apkFile stays null and apkError holds the reason.
    DownloadStandIn.file = "<html>nahi</html>".getBytes();
    TvInstallActivity a = open();
    a.downloadThread.join(30_000);
    assertNull(a.apkFile);
    assertEquals("APK file sahi nahi mili", a.apkError);

    DownloadStandIn.file = DownloadStandIn.apk;
    a.ipEdit.setText(TvStandIn.HOST);
    assertHelp(a, go(a), "❌ TV par dikh raha 6 ank ka pairing code daalein.");
    // Although the run stopped at the missing code, the green button had already fetched the good
    // APK again.
    assertArrayEquals(DownloadStandIn.apk, Files.readAllBytes(a.apkFile.toPath()));
  }

  // 95 second ka download: hara button uske poora hone ka wait kare, 90 second par doosra download na chalaye.
  @Test public void slowDownloadIsWaitedForAtGreenButton() throws Exception {
    // 95 s split into 5 chunks of 19 s each; the test passes within go()'s 120 s cap only if the
    // button waits for the running download.
    DownloadStandIn.slowMs = 95_000;
    TvInstallActivity a = open();
    a.ipEdit.setText(TvStandIn.HOST);
    assertHelp(a, go(a), "❌ TV par dikh raha 6 ank ka pairing code daalein.");
    assertArrayEquals(DownloadStandIn.apk, Files.readAllBytes(a.apkFile.toPath()));
  }

  // ---------------- Install ----------------

  // TV dhoondho, uska code daalo, hara button.
  static void pairAndInstall(boolean noCmd) throws Exception {
    // A null code makes the TV pick a random 6-digit code; noCmd = true makes it refuse "cmd
    // package install", forcing the cat / pm install / rm fallback.
    TvStandIn tv = new TvStandIn(null, noCmd);
    TvInstallActivity a = open();
    Phone.announce(a, tv);
    a.codeEdit.setText(tv.code);
    assertInstalledAndLaunched(a, tv, go(a));
  }

  @Test public void pairsWithCodeInstallsAndLaunches() throws Exception { pairAndInstall(false); }

  @Test public void pairedTvInstallsAgainWithoutCode() throws Exception {
    TvStandIn tv = new TvStandIn(null, false);
    TvInstallActivity a = open();
    // Pairs directly so the TV trusts this key. reset() drops only the in-memory manager, and the
    // next run rebuilds it from the saved adb.key and adb.crt, so the TV recognises the same key
    // and no code is needed.
    assertTrue(UmAdbManager.get(a).pair(TvStandIn.HOST, tv.pairingPort(), tv.code));
    UmAdbManager.reset();
    Phone.announce(a, tv);
    assertInstalledAndLaunched(a, tv, go(a));
  }

  @Test public void tvWithoutCmdGetsPushFallback() throws Exception { pairAndInstall(true); }

  @Test public void manualIpWithPortAndConnectPort() throws Exception {
    TvStandIn tv = new TvStandIn(null, false);
    TvInstallActivity a = open();
    a.manualToggle.performClick();
    // "host:port" in the IP box; the asserts at the end check that the screen split it into the IP
    // and pairing-port fields.
    a.ipEdit.setText(TvStandIn.HOST + ":" + tv.pairingPort());
    a.connectPortEdit.setText("" + tv.connectPort());
    a.codeEdit.setText(tv.code);
    assertInstalledAndLaunched(a, tv, go(a));
    assertEquals(TvStandIn.HOST, a.ipEdit.getText().toString());
    assertEquals("" + tv.pairingPort(), a.pairPortEdit.getText().toString());
  }

  // ---------------- Errors ----------------

  @Test public void formErrors() throws Exception {
    TvInstallActivity a = open();
    // No TV discovered and no IP typed: the run fails and the manual box is opened.
    assertHelp(a, go(a), "❌ TV nahi mila.");
    assertEquals(View.VISIBLE, a.manualBox.getVisibility());

    a.ipEdit.setText(TvStandIn.HOST);
    a.codeEdit.setText("1234");
    assertHelp(a, go(a), "❌ Code 6 ank ka hona chahiye");
  }

  @Test public void pairingErrors() throws Exception {
    // The TV is never announced, so the ports come only from the manual fields. Each step fixes
    // one cause: missing pairing port, wrong code (222222 against 111111), then the right code but
    // an empty connect port.
    TvStandIn tv = new TvStandIn("111111", false);
    TvInstallActivity a = open();
    a.codeEdit.setText("222222");
    a.ipEdit.setText(TvStandIn.HOST);
    a.connectPortEdit.setText("" + tv.connectPort());
    assertHelp(a, go(a), "❌ TV ka pairing port nahi mila.");

    a.pairPortEdit.setText("" + tv.pairingPort());
    assertHelp(a, go(a), "❌ Pairing nahi hui.");

    a.codeEdit.setText(tv.code);
    a.connectPortEdit.setText("");
    assertHelp(a, go(a), "❌ Pairing ho gayi, lekin TV ka connect port nahi mila.");
    // None of the three failures reached the install.
    assertTrue(tv.installed.isEmpty());
  }

  @Test public void tvRefusingInstallShowsItsAnswer() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    // A zip holding only classes.dex has no AndroidManifest.xml, so the TV's parser answers
    // "Failure [INSTALL_PARSE_FAILED_NOT_APK: ...]", which the screen shows after "TV ka jawab:".
    try (ZipOutputStream z = new ZipOutputStream(zip)) { z.putNextEntry(new ZipEntry("classes.dex")); }
    DownloadStandIn.file = zip.toByteArray();
    TvStandIn tv = new TvStandIn(null, false);
    TvInstallActivity a = open();
    Phone.announce(a, tv);
    a.codeEdit.setText(tv.code);
    assertHelp(a, go(a), "❌ TV mein install nahi hua.\n\nTV ka jawab: Failure [");
    assertTrue(tv.installed.isEmpty());
  }

  @Test public void downloadFailureResetsAdbManager() throws Exception {
    DownloadStandIn.file = "x".getBytes();
    TvInstallActivity a = open();
    // Creates the singleton first, so the null check at the end proves that the failed run reset
    // it.
    UmAdbManager.get(a);
    a.ipEdit.setText(TvStandIn.HOST);
    assertHelp(a, go(a), "❌ Kuch gadbad ho gayi: APK file sahi nahi mili");
    assertNull(UmAdbManager.instance);
  }
}
