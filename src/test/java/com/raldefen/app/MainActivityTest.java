/*
 * Robolectric tests for MainActivity's setup form, its chart WebView and its error screen. Views
 * are found by visible text (find, click) or by class (first, web), and click idles the main
 * looper so posted work has run before the asserts. State flows through the "raldefen" preferences
 * (base, host, alerts, crash) and CookieManager. Started activities and services are read from the
 * application shadow's queues. The NoWebView and BrokenWebView shadows are switched on per test
 * with @Config to simulate a device without a WebView and a chart that fails to load.
 */
package com.raldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Package-private so AlertServiceTest and BootReceiverTest seed the same preference file the app
   * reads.
   */
  static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("raldefen", Context.MODE_PRIVATE);
  }

  private static MainActivity launch() {
    // setup() runs create, start and resume, so the layout exists when the test looks for views.
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** The first view showing this text, or null. */
  private static View find(MainActivity a, String text) {
    ArrayList<View> out = new ArrayList<>();
    // Matches any view whose text contains the given text, ignoring case, so a prefix such as
    // "java.lang.RuntimeException: boom" finds a longer crash text.
    a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
    return out.isEmpty() ? null : out.get(0);
  }

  private static void click(MainActivity a, String text) {
    // If no view shows the text, find returns null and this throws, failing the test.
    find(a, text).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The first view of this class on the screen, or null. */
  private static <T extends View> T first(View v, Class<T> c) {
    // Depth-first, checking a view before its children, so the result is the first match in layout
    // order.
    if (c.isInstance(v)) return c.cast(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = first(((ViewGroup) v).getChildAt(i), c);
        if (t != null) return t;
      }
    }
    return null;
  }

  private static WebView web(MainActivity a) {
    return first(a.getWindow().getDecorView(), WebView.class);
  }

  private static Intent nextActivity() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  private static Intent nextService() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
  }

  /**
   * With neither "base" nor "host" set, setup shows and no WebView exists. With only "host" saved,
   * launch derives "base" from it, dropping the path, and loads /terminal.
   */
  @Test public void launchShowsSetupWithoutAddressAndChartWithOne() {
    MainActivity a = launch();
    assertNotNull(find(a, "1. Tes koneksi"));
    assertNull(web(a));

    prefs().edit().putString("host", "127.0.0.1:8787/x").apply();
    MainActivity b = launch();
    assertEquals("http://127.0.0.1:8787", prefs().getString("base", ""));
    assertEquals("http://127.0.0.1:8787/terminal", shadowOf(web(b)).getLastLoadedUrl());
  }

  @Test public void baseAddsSchemeAndDropsPath() {
    assertEquals("http://10.0.0.5:8787", MainActivity.base(" 10.0.0.5:8787/terminal?x=1 "));
    assertEquals("https://example.com", MainActivity.base("https://example.com/a/b"));
    assertEquals("", MainActivity.base("  "));
    assertEquals("", MainActivity.base(null));
  }

  @Test public void testConnectionProbesTheFieldAddress() throws Exception {
    TestServer server = new TestServer();
    try {
      MainActivity a = launch();
      first(a.getWindow().getDecorView(), EditText.class).setText(server.base().substring(7) + "/terminal");
      click(a, "1. Tes koneksi");
      // The result view is located by its in-progress text right after the click. The loop idles
      // the looper every 20 ms until it starts with "BERHASIL" or 10 s pass.
      TextView result = (TextView) find(a, "Mengetes...");
      long end = System.currentTimeMillis() + 10000;
      while (!result.getText().toString().startsWith("BERHASIL") && System.currentTimeMillis() < end) {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
      }
      // The message argument shows the actual text if the check fails.
      assertTrue(result.getText().toString(), result.getText().toString().startsWith("BERHASIL"));
    } finally {
      server.stop();
    }
  }

  /**
   * probe is called directly and blocks. A 503 reply must mention "pemeliharaan", a 404 must name
   * the HTTP 404 code, a refused port, an unresolvable host and an empty address each get their
   * own message.
   */
  @Test public void probeTellsTheVerdictsApart() throws Exception {
    TestServer server = new TestServer();
    String base = server.base();
    server.pingCode = 503;
    assertTrue(MainActivity.probe(base).contains("pemeliharaan"));
    server.pingCode = 404;
    assertTrue(MainActivity.probe(base).contains("bukan RaldeFen (HTTP 404)"));
    // Stopped after base was captured, so the same port now refuses connections.
    server.stop();
    assertTrue(MainActivity.probe(base).startsWith("TIDAK TERSAMBUNG"));
    // Names under .invalid never resolve, which exercises the unknown-address branch.
    assertTrue(MainActivity.probe("http://no-such-host.invalid").startsWith("Alamat tidak dikenal"));
    assertEquals("Alamat server masih kosong.", MainActivity.probe(""));
  }

  /**
   * Save must normalise and store the address, turn alerts on, drop any stored crash, start
   * AlertService, ask for the battery exemption and load /terminal. A second save asks for the
   * exemption no more.
   */
  @Test public void saveStoresAddressStartsAlertsAsksBatteryOnceAndOpensChart() {
    // A stale crash entry, to prove that saving removes it.
    prefs().edit().putString("crash", "old trace").apply();
    MainActivity a = launch();
    first(a.getWindow().getDecorView(), EditText.class).setText(" 127.0.0.1:8787/abc ");
    click(a, "2. Simpan dan buka");

    assertEquals("http://127.0.0.1:8787", prefs().getString("base", ""));
    assertTrue(prefs().getBoolean("alerts", false));
    assertFalse(prefs().contains("crash"));
    assertEquals(AlertService.class.getName(), nextService().getComponent().getClassName());
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextActivity().getAction());
    assertEquals("http://127.0.0.1:8787/terminal", shadowOf(web(a)).getLastLoadedUrl());

    // Back to setup and save again; no activity may start, so the battery request happens only
    // once.
    click(a, "Atur");
    click(a, "2. Simpan dan buka");
    assertNull(nextActivity());
  }

  /**
   * An empty field shows a toast and stores nothing, starts no service, and the browser button
   * refuses too.
   */
  @Test public void emptyAddressSavesAndOpensNothing() {
    MainActivity a = launch();
    click(a, "2. Simpan dan buka");
    assertEquals("Alamat wajib diisi", ShadowToast.getTextOfLatestToast());
    assertFalse(prefs().contains("base"));
    assertNull(nextService());

    click(a, "Buka chart di browser HP (Chrome)");
    assertEquals("Isi alamat server dulu", ShadowToast.getTextOfLatestToast());
    assertNull(nextActivity());
  }

  /**
   * The browser button sends ACTION_VIEW for /masuk on the saved base.
   */
  @Test public void browserButtonOpensMasukOfSavedAddress() {
    prefs().edit().putString("base", "http://127.0.0.1:8787").apply();
    MainActivity a = launch();
    click(a, "Atur");
    click(a, "Buka chart di browser HP (Chrome)");
    Intent i = nextActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("http://127.0.0.1:8787/masuk", i.getDataString());
  }

  /**
   * The data URI must name this app's own package.
   */
  @Test public void settingsButtonOpensThisAppsDetails() {
    MainActivity a = launch();
    click(a, "Buka pengaturan aplikasi");
    Intent i = nextActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    assertEquals("package:com.raldefen.app", i.getDataString());
  }

  /**
   * Same-origin links stay in the WebView (false), other hosts go out as ACTION_VIEW (true). A
   * load error shows help, and back walks WebView history before finishing the activity.
   */
  @Test public void chartKeepsItsLinksShowsHelpOnErrorAndWalksBack() {
    prefs().edit().putString("base", "http://127.0.0.1:8787").apply();
    MainActivity a = launch();
    WebView w = web(a);
    WebViewClient client = shadowOf(w).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(w, "http://127.0.0.1:8787/masuk"));
    assertNull(nextActivity());
    assertTrue(client.shouldOverrideUrlLoading(w, "https://example.com/x"));
    assertEquals("https://example.com/x", nextActivity().getDataString());

    // The help page is passed with loadDataWithBaseURL: loadData would read it as a URL and cut it
    // at the first '#' of its colours.
    client.onReceivedError(w, -2, "net::ERR", "http://127.0.0.1:8787/terminal");
    assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("Server tidak terjangkau"));

    // Fakes WebView history so back has a page to return to.
    shadowOf(w).setCanGoBack(true);
    a.onBackPressed();
    assertEquals(1, shadowOf(w).getGoBackInvocations());
    assertFalse(a.isFinishing());
    shadowOf(w).setCanGoBack(false);
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  /** A device whose WebView can't be made. */
  @Implements(WebView.class)
  public static class NoWebView extends ShadowWebView {
    /**
     * Replaces WebView's constructor so every attempt to create one throws, forcing the activity's
     * fallback.
     */
    @Implementation protected void __constructor__(Context c) {
      throw new IllegalStateException("no WebView");
    }
  }

  /**
   * The shadow applies to this test only.
   */
  @Config(shadows = NoWebView.class)
  @Test public void chartFallsBackWhenNoWebViewCanBeMade() {
    prefs().edit().putString("base", "http://127.0.0.1:8787").apply();
    MainActivity a = launch();
    // Without a WebView the browser button is offered, and "Pengaturan" still reaches the log-out
    // option.
    assertNotNull(find(a, "Buka chart di browser HP (Chrome)"));
    click(a, "Pengaturan");
    assertNotNull(find(a, "Keluar dari akun di aplikasi ini"));
  }

  /**
   * Turning notifications off clears "alerts" and stops AlertService. Logging out also removes the
   * site's cookies and reloads /terminal. "Kembali ke chart" returns to the chart and disappears.
   */
  @Test public void editingModeStopsAlertsLogsOutAndGoesBack() {
    String base = "http://127.0.0.1:8787";
    prefs().edit().putString("base", base).putBoolean("alerts", true).apply();
    CookieManager.getInstance().setCookie(base, "session=abc");
    MainActivity a = launch();
    click(a, "Atur");
    click(a, "Matikan notifikasi sinyal");
    assertFalse(prefs().getBoolean("alerts", true));
    assertEquals(AlertService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());

    // Re-enabled so logout's own clearing of the flag can be seen.
    prefs().edit().putBoolean("alerts", true).apply();
    click(a, "Keluar dari akun di aplikasi ini");
    assertNull(CookieManager.getInstance().getCookie(base));
    assertFalse(prefs().getBoolean("alerts", true));
    assertNotNull(shadowOf(a).getNextStoppedService());
    assertEquals(base + "/terminal", shadowOf(web(a)).getLastLoadedUrl());

    click(a, "Atur");
    click(a, "Kembali ke chart");
    // The chart after returning, kept to check later that back no longer walks it.
    WebView w = web(a);
    assertNull(find(a, "Kembali ke chart"));

    // Back on setup leaves; it no longer walks the chart that setup has replaced.
    click(a, "Atur");
    shadowOf(w).setCanGoBack(true);
    a.onBackPressed();
    assertEquals(0, shadowOf(w).getGoBackInvocations());
    assertTrue(a.isFinishing());
  }

  /**
   * The uncaught-exception handler stores the trace cut to 700 characters. The next launch shows
   * setup with that trace instead of the chart, and "Hapus catatan error" removes it.
   */
  @Test public void crashIsRecordedShownOnSetupAndCleared() {
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // Cleared so the handler read back after launch can only be the activity's own. The finally
    // block restores the runner's handler for later tests.
    Thread.setDefaultUncaughtExceptionHandler(null);
    try {
      prefs().edit().putString("base", "http://127.0.0.1:8787").apply();
      launch();
      Thread.getDefaultUncaughtExceptionHandler()
          .uncaughtException(Thread.currentThread(), new RuntimeException("boom " + "x".repeat(1000)));
      String crash = prefs().getString("crash", "");
      assertEquals(700, crash.length());
      assertTrue(crash.startsWith("java.lang.RuntimeException: boom"));

      MainActivity a = launch();
      assertNull(web(a));
      assertNotNull(find(a, "java.lang.RuntimeException: boom"));
      click(a, "Hapus catatan error");
      assertFalse(prefs().contains("crash"));

      // A recreated activity replaces the crash handler instead of chaining onto it, so the old
      // activity can be freed.
      ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
      WeakReference<MainActivity> old = new WeakReference<>(c.get());
      c.recreate();
      // One System.gc() call need not collect, so up to 20 are tried before asserting the old
      // activity is gone.
      for (int i = 0; i < 20 && old.get() != null; i++) System.gc();
      assertNull(old.get());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }

  /** A chart whose page can't be loaded. */
  @Implements(WebView.class)
  public static class BrokenWebView extends ShadowWebView {
    /**
     * Every page load throws, so opening the chart fails during launch.
     */
    @Implementation protected void loadUrl(String url) {
      throw new IllegalStateException("chart broke");
    }
  }

  @Config(shadows = BrokenWebView.class)
  @Test public void failingScreenShowsErrorWithWayBackToSetup() {
    prefs().edit().putString("base", "http://127.0.0.1:8787").apply();
    MainActivity a = launch();
    // The error screen shows the exception text, a line with the word Android, and a button back
    // to setup. The spaces keep the match from hitting a dotted name such as a package.
    assertNotNull(find(a, "java.lang.IllegalStateException: chart broke"));
    assertNotNull(find(a, " Android "));
    click(a, "Buka layar pengaturan");
    assertNotNull(find(a, "1. Tes koneksi"));
  }
}
