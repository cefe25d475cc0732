/*
 * Runs a foreground service that polls the server's /api/signal endpoint on a worker thread about
 * every 15 seconds. Each successful poll refreshes the persistent status notification (id 1) with
 * symbol, price, direction and live state. When the returned signal carries an id different from
 * the stored "lastId", it also posts a signal notification (id 2). Consecutive failures first
 * change the status text and later raise a one-time disconnect alert (id 3). The server address
 * and the last signal id live in the shared "raldefen" preferences that MainActivity writes, and
 * requests carry the WebView's cookies so the poll uses the same login session.
 */
package com.raldefen.app;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class AlertService extends Service {
  /**
   * Volatile because the main thread writes it in onStartCommand and onDestroy while the worker
   * thread reads it on every loop pass.
   */
  private volatile boolean running = false;
  private Thread worker;

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * startForeground must succeed before any work starts; if channel setup or it throws, the
   * service stops and returns START_NOT_STICKY so the system does not restart it. Repeated start
   * commands only refresh the notification, and the running guard keeps a single worker thread.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    try {
      Notif.channels(this);
      startForeground(1, Notif.status(this, "Menghubungkan..."));
    } catch (Throwable t) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!running) {
      running = true;
      worker = new Thread(new Runnable() { public void run() { loop(); } });
      worker.start();
    }
    return START_STICKY;
  }

  @Override public void onDestroy() {
    // Clearing the flag ends the loop at its next check, and the interrupt cuts the 15-second
    // sleep short so the thread exits promptly.
    running = false;
    if (worker != null) worker.interrupt();
  }

  private void loop() {
    SharedPreferences prefs = getSharedPreferences("raldefen", MODE_PRIVATE);
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // fails counts consecutive failures and is reset by any poll that parses. firstFail marks when
    // the current streak began, and down keeps the disconnect alert to one per streak.
    int fails = 0;
    long firstFail = 0;
    boolean down = false;
    while (running) {
      // A partial wake lock is taken per poll and auto-expires after 20 s, which covers the 8 s
      // connect plus 8 s read timeouts. The finally block releases it, so the sleep between polls
      // runs without it.
      PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raldefen:poll");
      wl.acquire(20000);
      try {
        // The address is re-read every pass, so a change saved in setup is used on the next poll.
        // An empty base gives a URL with no scheme, which throws and counts as a failure.
        String base = MainActivity.base(prefs.getString("base", ""));
        String body = fetch(base + "/api/signal");
        JSONObject s = new JSONObject(body);
        fails = 0;
        down = false;
        // For example, symbol XAUUSD, price 2345.678, dir BUY and live true give "XAUUSD 2345.68 |
        // BUY | MT5 live". Locale.US keeps the decimal point a dot.
        String txt = String.format(Locale.US, "%s %.2f | %s | %s",
            s.optString("symbol", "MT5"), s.optDouble("price", 0),
            s.optString("dir", "-"), s.optBoolean("live") ? "MT5 live" : "MT5 tidak live");
        try { nm.notify(1, Notif.status(this, txt)); } catch (Throwable ignored) {}
        JSONObject sig = s.optJSONObject("signal");
        if (sig != null) {
          String id = sig.optString("id");
          // The id is persisted, so a signal is notified once even across service restarts and
          // reboots. A signal whose id equals the stored one is skipped.
          if (!id.equals(prefs.getString("lastId", ""))) {
            prefs.edit().putString("lastId", id).apply();
            String detail = String.format(Locale.US, "Entry %.2f\nSL %.2f\nTP %.2f\nArah: %s",
                sig.optDouble("entry"), sig.optDouble("sl"), sig.optDouble("tp"), s.optString("dir", "-"));
            Notif.signal(this, 2, sig.optString("side") + " " + s.optString("symbol", "XAUUSD") + " M5", detail);
          }
        }
      } catch (Exception e) {
        // Network errors, non-200 codes and JSON parse errors all land here and count alike.
        fails++;
        if (fails == 1) firstFail = System.currentTimeMillis();
        if (fails >= 3) {
          nm.notify(1, Notif.status(this, "Server tidak terjangkau. Cek PC dan Tailscale."));
        }
        // The alert needs a streak older than 300000 ms, which at 15 s spacing takes roughly
        // twenty or more failed polls. down then stays true until a poll succeeds.
        if (!down && fails >= 3 && System.currentTimeMillis() - firstFail > 300000) {
          down = true;
          Notif.signal(this, 3, "RaldeFen terputus", "Server tidak terjangkau selama 5 menit. Sinyal tidak akan masuk.");
        }
      } finally {
        if (wl.isHeld()) wl.release();
      }
      try { Thread.sleep(15000); } catch (InterruptedException e) { break; }
    }
  }

  /**
   * Performs a GET with 8 s timeouts and returns the body with line breaks dropped by readLine,
   * which JSON tolerates. A cookie lookup failure is ignored and the request goes out without
   * cookies. Any code other than 200 throws.
   */
  private String fetch(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(8000);
    c.setReadTimeout(8000);
    try {
      String cookie = null;
      try { cookie = CookieManager.getInstance().getCookie(url); } catch (Throwable ignored) {}
      if (cookie != null) c.setRequestProperty("Cookie", cookie);
      int code = c.getResponseCode();
      if (code != 200) throw new Exception("HTTP " + code);
      BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
      StringBuilder sb = new StringBuilder();
      String ln;
      while ((ln = r.readLine()) != null) sb.append(ln);
      return sb.toString();
    } finally {
      c.disconnect();
    }
  }
}
