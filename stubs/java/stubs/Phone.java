package stubs;

// Start command (README): Robolectric yahan phone hai. Dono stand-in chalu karke TvInstallActivity kholta hai,
// TV ki dono mDNS services screen ki discovery tak waise pahunchata hai jaise network (ShadowNsdManager se),
// phir screen ke texts aur TV ka code print karta hai.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telmevel.app.TvInstallActivity;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Phone {

  @Test public void start() throws Exception {
    DownloadStandIn.start();
    TvStandIn tv = new TvStandIn(null, false);
    Activity a = Robolectric.setupActivity(TvInstallActivity.class);
    announce(a, tv);
    System.out.print(texts(a.getWindow().getDecorView()));
    System.out.println("TV par dikh raha code: " + tv.code);
  }

  // TV ki dono services: pehle found, phir resolve (host 127.0.0.2 aur port).
  public static void announce(Activity a, TvStandIn tv) throws Exception {
    serviceFound(a, "_adb-tls-pairing._tcp", tv.pairingName, TvStandIn.HOST, tv.pairingPort());
    serviceFound(a, "_adb-tls-connect._tcp", tv.connectName, TvStandIn.HOST, tv.connectPort());
  }

  public static NsdServiceInfo serviceFound(Activity a, String type, String name, String host, int port) throws Exception {
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName(name);
    info.setServiceType(type);
    for (NsdManager.DiscoveryListener l : shadowOf(nsd(a)).getDiscoveryListeners(type)) l.onServiceFound(info);
    idle();
    info.setHost(InetAddress.getByName(host));
    info.setPort(port);
    for (NsdManager.ResolveListener l : shadowOf(nsd(a)).getResolveListeners(info)) l.onServiceResolved(info);
    idle();
    return info;
  }

  public static NsdManager nsd(Context c) { return (NsdManager) c.getSystemService(Context.NSD_SERVICE); }

  public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  // Screen par dikh rahe saare texts (khali box ka hint), ek line ek.
  public static String texts(View v) {
    if (v.getVisibility() != View.VISIBLE) return "";
    String out = "";
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      out = (t instanceof EditText && t.length() == 0 ? "[ " + t.getHint() + " ]" : t.getText()) + "\n";
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out += texts(((ViewGroup) v).getChildAt(i));
    }
    return out;
  }
}
