/*
 * Checks that the boot broadcast starts AlertService only when the "alerts" preference is true.
 * bootAndNextService sends ACTION_BOOT_COMPLETED and idles the main looper so the receiver runs,
 * then returns the started service intent, or null if none.
 */
package com.raldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
  private static Intent bootAndNextService() {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedService();
  }

  @Test public void bootStartsAlertsOnlyWhenTheyAreOn() {
    // With no "alerts" preference written, boot starts nothing.
    assertNull(bootAndNextService());
    MainActivityTest.prefs().edit().putBoolean("alerts", true).apply();
    assertEquals(AlertService.class.getName(), bootAndNextService().getComponent().getClassName());
  }
}
