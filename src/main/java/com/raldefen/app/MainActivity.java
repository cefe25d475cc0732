/*
 * Hosts the app's only screen, either a setup form built in code or a full-screen WebView showing
 * the server's /terminal page. onCreate installs a crash handler that saves a trace to prefs and
 * copies an old "host" key into "base". It then shows setup when no base is stored or a crash is
 * recorded, and the chart otherwise. Saving setup stores the normalized base, enables alerts,
 * starts AlertService and opens the chart. The chart's "Atur" button reopens setup in editing
 * mode, which adds logout and stop-alert buttons. The "raldefen" keys base, alerts, crash and
 * batteryAsked form the state shared with AlertService and BootReceiver.
 */
package com.raldefen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class MainActivity extends Activity {
  private SharedPreferences prefs;
  /**
   * Stays null until openChart builds a WebView, so the lifecycle and back handlers check for null
   * before touching it.
   */
  private WebView web;
  /** The app's crash handler and the one it hands off to, so a recreated activity replaces it. */
  private static Thread.UncaughtExceptionHandler hook, hookPrev;

  private static final int BG = Color.parseColor("#0B0E17");
  private static final int CARD = Color.parseColor("#171D2E");
  private static final int ACCENT = Color.parseColor("#5B6CFF");
  private static final int TEXT = Color.parseColor("#E8ECF4");
  private static final int MUTED = Color.parseColor("#8590A8");
  private static final int WARN = Color.parseColor("#F7C948");

  static String base(String host) {
    if (host == null) host = "";
    host = host.trim();
    if (host.length() == 0) return "";
    if (!host.startsWith("http://") && !host.startsWith("https://")) host = "http://" + host;
    int slash = host.indexOf('/', host.indexOf("//") + 2);
    if (slash > 0) host = host.substring(0, slash);
    return host;
  }

  /**
   * On API 26 and later, startForegroundService is invoked by reflection; if that throws, it falls
   * back to startService. Every failure is swallowed, so callers cannot tell whether the service
   * started.
   */
  static void startAlerts(Context c) {
    Intent i = new Intent(c, AlertService.class);
    if (Build.VERSION.SDK_INT >= 26) {
      try {
        Context.class.getMethod("startForegroundService", Intent.class).invoke(c, i);
        return;
      } catch (Throwable ignored) {}
    }
    try { c.startService(i); } catch (Throwable ignored) {}
  }

  @Override protected void onCreate(Bundle save) {
    super.onCreate(save);
    prefs = getSharedPreferences("raldefen", MODE_PRIVATE);

    Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
    final Thread.UncaughtExceptionHandler prev = cur == hook ? hookPrev : cur;
    hookPrev = prev;
    // The crash handler keeps at most 700 characters of the trace. It saves with commit(), which
    // writes synchronously before the process dies, then hands off to the handler that was there
    // before the app's own, so normal crash handling still happens.
    Thread.setDefaultUncaughtExceptionHandler(hook = new Thread.UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e) {
        try {
          StringWriter sw = new StringWriter();
          e.printStackTrace(new PrintWriter(sw));
          String msg = sw.toString();
          prefs.edit().putString("crash", msg.substring(0, Math.min(700, msg.length()))).commit();
        } catch (Throwable ignored) {}
        if (prev != null) prev.uncaughtException(t, e);
      }
    });

    // An address kept under "host" is normalized into "base" only when "base" is still empty.
    if (prefs.getString("base", "").length() == 0 && prefs.getString("host", "").length() > 0) {
      prefs.edit().putString("base", base(prefs.getString("host", ""))).apply();
    }
    try { Notif.channels(this); } catch (Throwable ignored) {}
    try {
      // A stored crash forces the setup screen so its trace is shown; it remains until cleared or
      // until a save removes it.
      if (prefs.getString("base", "").length() == 0 || prefs.getString("crash", "").length() > 0) {
        setup(false);
      } else {
        openChart();
      }
    } catch (Throwable e) {
      showError(e);
    }
  }

  /**
   * Returns the stack trace capped at 1200 characters for on-screen display.
   */
  private static String trace(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    String m = sw.toString();
    return m.substring(0, Math.min(1200, m.length()));
  }

  /**
   * Replaces the content with selectable text holding the device model, Android release and trace,
   * plus a browser button and a way back to setup. If building this screen throws, the current
   * content is left as it is.
   */
  private void showError(Throwable e) {
    try {
      ScrollView sv = new ScrollView(this);
      sv.setBackgroundColor(BG);
      LinearLayout wrap = new LinearLayout(this);
      wrap.setOrientation(LinearLayout.VERTICAL);
      wrap.setPadding(dp(24), dp(40), dp(24), dp(32));
      sv.addView(wrap);
      wrap.addView(label("RaldeFen", 28, ACCENT));
      wrap.addView(label("Terjadi error. Tekan lama teks di bawah untuk menyalin, lalu kirim ke pembuat.", 14, WARN));
      TextView box = label(Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + "\n" + trace(e), 11, TEXT);
      box.setTextIsSelectable(true);
      wrap.addView(box);
      addBrowserButton(wrap);
      Button retry = button("Buka layar pengaturan", CARD);
      wrap.addView(retry);
      retry.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          try { setup(false); } catch (Throwable t) { Toast.makeText(MainActivity.this, String.valueOf(t), Toast.LENGTH_LONG).show(); }
        }
      });
      setContentView(sv);
    } catch (Throwable t2) {
      // giving up on a custom screen; nothing else to do
    }
  }

  /**
   * Opens base + "/masuk" in an external browser. It uses the saved base rather than the setup
   * field, so nothing opens until an address has been saved.
   */
  private void addBrowserButton(LinearLayout parent) {
    Button b = button("Buka chart di browser HP (Chrome)", ACCENT);
    parent.addView(b);
    b.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String base = prefs.getString("base", "");
        if (base.length() == 0) {
          Toast.makeText(MainActivity.this, "Isi alamat server dulu", Toast.LENGTH_SHORT).show();
          return;
        }
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "/masuk")));
        } catch (Throwable t) {
          Toast.makeText(MainActivity.this, "Tidak ada browser: " + t, Toast.LENGTH_LONG).show();
        }
      }
    });
  }

  @Override protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
  }

  @Override protected void onPause() {
    // Cookies are flushed to persistent storage before the activity leaves the foreground, so the
    // login survives if the process is killed.
    try { CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
    if (web != null) web.onPause();
    super.onPause();
  }

  /**
   * Converts dp to pixels, rounded to nearest. For example, at density 2.75, 24 dp gives 66.0 plus
   * 0.5, which truncates to 66 px.
   */
  private int dp(int v) {
    return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
  }

  private TextView label(String t, int sp, int color) {
    TextView v = new TextView(this);
    v.setText(t);
    v.setTextSize(sp);
    v.setTextColor(color);
    v.setPadding(0, dp(6), 0, dp(4));
    return v;
  }

  private EditText field(String hint, String val) {
    EditText e = new EditText(this);
    e.setHint(hint);
    e.setText(val);
    e.setSingleLine(true);
    e.setTextColor(TEXT);
    e.setHintTextColor(MUTED);
    e.setBackgroundColor(CARD);
    e.setPadding(dp(12), dp(12), dp(12), dp(12));
    e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    return e;
  }

  private Button button(String label, int bg) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextColor(Color.WHITE);
    b.setBackgroundColor(bg);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
    p.topMargin = dp(10);
    b.setLayoutParams(p);
    return b;
  }

  /**
   * Reads only the HTTP status, without cookies, using 8 s timeouts. Connection errors propagate
   * to probe, which classifies them.
   */
  static int code(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(8000);
    c.setReadTimeout(8000);
    try {
      return c.getResponseCode();
    } finally {
      c.disconnect();
    }
  }

  /**
   * Makes a blocking network call, so setup runs it on a separate thread. A /ping response of 200
   * means success, 503 means maintenance, and any other code means something else answered. The
   * specific exception catches come before the general Exception, which would otherwise absorb
   * them.
   */
  static String probe(String base) {
    if (base.length() == 0) return "Alamat server masih kosong.";
    try {
      int c = code(base + "/ping");
      if (c == 503) return "Server sedang dalam pemeliharaan. Coba lagi nanti.";
      if (c == 200) return "BERHASIL. Server terjangkau. Tekan Simpan dan buka untuk masuk.";
      return "Ada yang menjawab, tapi bukan RaldeFen (HTTP " + c + "). Cek alamat.";
    } catch (SocketTimeoutException e) {
      return "TIDAK ADA JAWABAN (timeout). Cek internet HP Anda, dan pastikan alamat benar.";
    } catch (ConnectException e) {
      return "TIDAK TERSAMBUNG. Server mati atau alamat salah.\nDetail: " + e.getMessage();
    } catch (UnknownHostException e) {
      return "Alamat tidak dikenal. Cek ejaan alamat.";
    } catch (Exception e) {
      return "Gagal: " + e;
    }
  }

  /**
   * editing is true only when setup is reached from a chart or fallback screen, and only then does
   * it add logout, stop-alerts and back buttons.
   */
  private void setup(boolean editing) {
    ScrollView sv = new ScrollView(this);
    sv.setBackgroundColor(BG);
    LinearLayout wrap = new LinearLayout(this);
    wrap.setOrientation(LinearLayout.VERTICAL);
    wrap.setPadding(dp(24), dp(40), dp(24), dp(32));
    sv.addView(wrap);

    wrap.addView(label("RaldeFen", 28, ACCENT));

    final String crash = prefs.getString("crash", "");
    if (crash.length() > 0) {
      wrap.addView(label("Aplikasi sempat berhenti. Kirim teks ini ke pembuat:", 13, WARN));
      wrap.addView(label(crash, 10, MUTED));
      Button clr = button("Hapus catatan error", CARD);
      wrap.addView(clr);
      clr.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          prefs.edit().remove("crash").apply();
          Toast.makeText(MainActivity.this, "Dihapus", Toast.LENGTH_SHORT).show();
        }
      });
    }

    wrap.addView(label("Isi alamat server RaldeFen (contoh: https://namasitus.com). Setelah itu Anda masuk dengan Gmail, password, A2F, dan token akses seperti di website.", 14, MUTED));

    wrap.addView(label("Alamat server", 13, TEXT));
    String cur = prefs.getString("base", "");
    if (cur.startsWith("http://")) cur = cur.substring(7);
    final EditText host = field("100.x.x.x:8787", cur);
    wrap.addView(host);

    final TextView result = label("", 13, WARN);

    Button test = button("1. Tes koneksi", CARD);
    wrap.addView(test);
    wrap.addView(result);
    test.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The test uses the field's current text, not the saved value. The probe runs off the main
        // thread and posts its message back through runOnUiThread.
        final String b = base(host.getText().toString());
        result.setText("Mengetes...");
        new Thread(new Runnable() {
          public void run() {
            final String msg = probe(b);
            runOnUiThread(new Runnable() { public void run() { result.setText(msg); } });
          }
        }).start();
      }
    });

    Button save = button("2. Simpan dan buka", ACCENT);
    wrap.addView(save);
    save.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String b = base(host.getText().toString());
        if (b.length() == 0) {
          Toast.makeText(MainActivity.this, "Alamat wajib diisi", Toast.LENGTH_SHORT).show();
          return;
        }
        // One edit stores the address, turns alerts on and clears any crash record. Starting
        // alerts, the battery prompt and opening the chart each sit in their own try, so a failure
        // in one does not block the rest.
        prefs.edit().putString("base", b).putBoolean("alerts", true).remove("crash").apply();
        try { startAlerts(MainActivity.this); } catch (Throwable t) {
          Toast.makeText(MainActivity.this, "Notifikasi gagal dinyalakan: " + t, Toast.LENGTH_LONG).show();
        }
        try { askBattery(); } catch (Throwable t) {}
        try { openChart(); } catch (Throwable t) { showError(t); }
      }
    });

    addBrowserButton(wrap);

    Button settings = button("Buka pengaturan aplikasi (izin notifikasi dan baterai)", CARD);
    wrap.addView(settings);
    settings.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName())));
      }
    });

    if (editing) {
      Button out = button("Keluar dari akun di aplikasi ini", Color.parseColor("#40202B"));
      wrap.addView(out);
      out.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          try {
            // Clearing all WebView cookies also removes the session AlertService sends with its
            // polls. Alerts are then disabled and the service stopped before the chart reloads
            // with no session.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
          } catch (Throwable ignored) {}
          prefs.edit().putBoolean("alerts", false).apply();
          stopService(new Intent(MainActivity.this, AlertService.class));
          Toast.makeText(MainActivity.this, "Keluar", Toast.LENGTH_SHORT).show();
          openChart();
        }
      });
      Button stop = button("Matikan notifikasi sinyal", Color.parseColor("#40202B"));
      wrap.addView(stop);
      stop.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          prefs.edit().putBoolean("alerts", false).apply();
          stopService(new Intent(MainActivity.this, AlertService.class));
          Toast.makeText(MainActivity.this, "Notifikasi dimatikan", Toast.LENGTH_SHORT).show();
        }
      });
      Button back = button("Kembali ke chart", CARD);
      wrap.addView(back);
      back.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { openChart(); }
      });
    }

    setContentView(sv);
  }

  /**
   * Prompts at most once ever, because the flag is saved before the check. It opens the system
   * exemption request only on API 23 and later, and only when the app is not already exempt.
   */
  private void askBattery() {
    if (Build.VERSION.SDK_INT < 23) return;
    if (prefs.getBoolean("batteryAsked", false)) return;
    prefs.edit().putBoolean("batteryAsked", true).apply();
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
      try {
        startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getPackageName())));
      } catch (Exception ignored) {}
    }
  }

  /**
   * Creating a WebView can throw on devices without a usable WebView component. In that case a
   * fallback screen offers the browser button and settings instead.
   */
  private void openChart() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(BG);
    if (web != null) web.destroy();
    try {
      web = new WebView(this);
    } catch (Throwable t) {
      web = null;
      LinearLayout w = new LinearLayout(this);
      w.setOrientation(LinearLayout.VERTICAL);
      w.setBackgroundColor(BG);
      w.setPadding(dp(24), dp(40), dp(24), dp(32));
      w.addView(label("RaldeFen", 28, ACCENT));
      w.addView(label("Komponen WebView di HP ini tidak tersedia atau perlu diperbarui (Play Store, cari Android System WebView). Sementara, buka chart lewat browser.", 14, WARN));
      addBrowserButton(w);
      Button st = button("Pengaturan", CARD);
      w.addView(st);
      st.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { setup(true); }
      });
      setContentView(w);
      return;
    }
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    try { CookieManager.getInstance().setAcceptCookie(true); } catch (Throwable ignored) {}
    web.setBackgroundColor(BG);
    web.setWebViewClient(new WebViewClient() {
      // Links beginning with the saved base stay inside the WebView. Any other link goes to an
      // external app, and returning true stops the WebView from loading it.
      public boolean shouldOverrideUrlLoading(WebView v, String url) {
        String b = prefs.getString("base", "");
        if (b.length() > 0 && url.startsWith(b)) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Throwable ignored) {}
        return true;
      }
      public void onReceivedError(WebView v, int code, String desc, String url) {
        // Replaces the failed page with inline HTML pointing the user to the "Atur" button and the
        // connection test.
        v.loadDataWithBaseURL(null, "<body style='background:#0b0e17;color:#e8ecf4;font:16px sans-serif;padding:24px'>" +
            "<h2>Server tidak terjangkau</h2>" +
            "<p>Pastikan PC menyala, RaldeFen Server terbuka, dan Tailscale aktif di PC dan HP.</p>" +
            "<p>Tekan tombol Atur di kanan atas, lalu Tes koneksi untuk melihat penyebabnya.</p></body>", "text/html", "UTF-8", null);
      }
    });
    root.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    Button gear = new Button(this);
    gear.setText("Atur");
    gear.setTextSize(11);
    gear.setTextColor(MUTED);
    gear.setBackgroundColor(Color.parseColor("#CC171D2E"));
    // FrameLayout draws later children on top, so this 56x32 dp button, added after the WebView,
    // floats over the page's top-right corner.
    FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(dp(56), dp(32), Gravity.TOP | Gravity.RIGHT);
    fp.topMargin = dp(8);
    fp.rightMargin = dp(8);
    gear.setLayoutParams(fp);
    gear.setPadding(0, 0, 0, 0);
    gear.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { setup(true); }
    });
    root.addView(gear);

    setContentView(root);
    web.loadUrl(prefs.getString("base", "") + "/terminal");
    // Opening the chart also restarts alerts when enabled, so the service is back running after
    // the app is reopened.
    if (prefs.getBoolean("alerts", false)) {
      try { startAlerts(this); } catch (Throwable ignored) {}
    }
  }

  @Override public void onBackPressed() {
    // Back steps through the chart's history first, while the chart is on screen, and leaves the
    // activity only when there is none.
    if (web != null && web.isAttachedToWindow() && web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }
}
