/*
 * Robolectric tests that run AlertService against a local TestServer and read back the
 * notifications it posts through the shadow NotificationManager. Before each test, setUp writes
 * the server's address into the shared "base" preference. start() then replays the exact intent
 * MainActivity.startAlerts sends, so the service polls that server. The service polls off the test
 * thread, so each test waits on the status notification (id 1) with awaitStatus, then sleeps
 * briefly before checking the signal notification (id 2). tearDown destroys whichever service
 * instance is current and stops the server.
 */
package com.raldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
  /**
   * The first %s is the price and the second is the signal id. Entry, SL and TP stay fixed, so
   * tests vary only what is shown on the status line and whether the signal counts as new.
   */
  private static final String SIGNAL = "{\"symbol\":\"XAUUSD\",\"price\":%s,\"dir\":\"BUY\",\"live\":true,"
      + "\"signal\":{\"id\":\"%s\",\"side\":\"BUY\",\"entry\":2345.5,\"sl\":2338,\"tp\":2360}}";

  private final Application app = RuntimeEnvironment.getApplication();
  private NotificationManager nm;
  /**
   * Shadow view of the notification manager, used to fetch posted notifications by id.
   */
  private ShadowNotificationManager notes;
  private TestServer server;
  private ServiceController<AlertService> service;

  /**
   * A fresh server per test gets a new random port, so "base" must be rewritten every time, before
   * start() lets the service read it.
   */
  @Before public void setUp() throws Exception {
    nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    notes = shadowOf(nm);
    server = new TestServer();
    // The same "raldefen" preference file MainActivity and the service read.
    MainActivityTest.prefs().edit().putString("base", server.base()).apply();
  }

  @After public void tearDown() {
    // Null when a test never called start().
    if (service != null) service.destroy();
    server.stop();
  }

  /** Starts AlertService by the intent the app sends. */
  private void start() {
    // Destroying the old instance first lets one test restart the service and check what a
    // brand-new instance remembers.
    if (service != null) service.destroy();
    MainActivity.startAlerts(app);
    // Pops the intent that startAlerts recorded, so the service is built from the app's real
    // intent rather than one made up here.
    Intent sent = shadowOf(app).getNextStartedService();
    service = Robolectric.buildService(AlertService.class, sent).create().startCommand(0, 1);
  }

  /**
   * Text of status notification id 1, or null before it is posted. A posted notification without
   * text yields the string "null", not null.
   */
  private String status() {
    Notification n = notes.getNotification(1);
    return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  /**
   * Checks every 20 ms until the text matches or the deadline passes. With 10000 ms that is at
   * most about 500 checks. The final assert reports the last text seen on timeout.
   */
  private void awaitStatus(String text, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!text.equals(status()) && System.currentTimeMillis() < end) Thread.sleep(20);
    assertEquals(text, status());
  }

  /**
   * The price 2345.678 must appear rounded as 2345.68. The cookie stored for the base URL must
   * reach the server with the poll, and both notifications must open MainActivity.
   */
  @Test public void pollShowsStatusAndNotifiesSignalWithTheChartsCookies() throws Exception {
    server.signal = String.format(SIGNAL, "2345.678", "1");
    CookieManager.getInstance().setCookie(server.base(), "session=abc");
    start();
    // Text shown before the first poll has answered.
    assertEquals("Menghubungkan...", shadowOf(service.get()).getLastForegroundNotification()
        .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    awaitStatus("XAUUSD 2345.68 | BUY | MT5 live", 10000);
    // Gives the signal notification time to be posted after the status already matched.
    Thread.sleep(300);
    Notification signal = notes.getNotification(2);
    assertEquals("BUY XAUUSD M5", signal.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    // Fixed values from SIGNAL formatted to two decimals, e.g. 2338 becomes 2338.00.
    assertEquals("Entry 2345.50\nSL 2338.00\nTP 2360.00\nArah: BUY",
        signal.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // TestServer records the Cookie header of the last /api/signal request.
    assertEquals("session=abc", server.cookie);

    for (Notification n : new Notification[] {notes.getNotification(1), signal}) {
      assertEquals(MainActivity.class.getName(),
          shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(Notif.CH_SIGNAL).getImportance());
    assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(Notif.CH_STATUS).getImportance());
    assertEquals(Notif.CH_SIGNAL, signal.getChannelId());
    // The small icon must resolve to a real drawable resource.
    assertNotNull(app.getDrawable(signal.getSmallIcon().getResId()));
  }

  /**
   * Id "1" notifies once; a restarted service seeing id "1" again at a new price updates only the
   * status; id "2" notifies again.
   */
  @Test public void aSignalIsNotifiedOnceAlsoAfterTheServiceIsMadeAnew() throws Exception {
    server.signal = String.format(SIGNAL, "2345.678", "1");
    start();
    awaitStatus("XAUUSD 2345.68 | BUY | MT5 live", 10000);
    Thread.sleep(300);
    assertNotNull(notes.getNotification(2));
    // Clearing id 2 makes the later null prove no repost happened, rather than an old notification
    // lingering.
    nm.cancelAll();

    server.signal = String.format(SIGNAL, "2350.1", "1");
    start();
    awaitStatus("XAUUSD 2350.10 | BUY | MT5 live", 10000);
    Thread.sleep(300);
    assertNull(notes.getNotification(2));

    server.signal = String.format(SIGNAL, "2351.1", "2");
    start();
    awaitStatus("XAUUSD 2351.10 | BUY | MT5 live", 10000);
    Thread.sleep(300);
    assertNotNull(notes.getNotification(2));
  }

  /**
   * The server is stopped before start, so every poll fails. After 16 s the status must still read
   * "Menghubungkan...", and within the next 16 s it must switch to the unreachable text.
   */
  @Test public void threeFailuresInARowSayTheServerIsUnreachable() throws Exception {
    server.stop();
    start();
    Thread.sleep(16000);
    assertEquals("Menghubungkan...", status());
    awaitStatus("Server tidak terjangkau. Cek PC dan Tailscale.", 16000);
    // Failing polls post no notification under id 3.
    assertNull(notes.getNotification(3));
  }
}
