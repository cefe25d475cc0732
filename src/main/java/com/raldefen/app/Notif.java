/*
 * Builds and posts the app's notifications. channels() registers a loud signal channel and a quiet
 * status channel on API 26+, builder() uses the channel-aware constructor there, and status() and
 * signal() both open MainActivity through open(). Call channels() before posting on 26+, because
 * the builders only name channel ids.
 */
package com.raldefen.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Helper notifikasi (API 26+ wajib punya channel). Channel dan builder 26+ dibuat lewat reflection.
 */
final class Notif {
  static final String CH_STATUS = "status";   // notifikasi "bot aktif" (senyap)
  static final String CH_SIGNAL = "sinyal";   // notifikasi sinyal (dengan suara)

  static void channels(Context ctx) {
    if (Build.VERSION.SDK_INT < 26) return;
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // NotificationChannel is loaded by name, and both channels use its (id, name, importance)
      // constructor; any failure is discarded and no channel may exist.
      Class<?> chClass = Class.forName("android.app.NotificationChannel");
      Object sig = chClass.getConstructor(String.class, CharSequence.class, int.class)
          .newInstance(CH_SIGNAL, "Sinyal trading", NotificationManager.IMPORTANCE_HIGH);
      Object st = chClass.getConstructor(String.class, CharSequence.class, int.class)
          .newInstance(CH_STATUS, "Status RaldeFen", NotificationManager.IMPORTANCE_LOW);
      Method create = NotificationManager.class.getMethod("createNotificationChannel", chClass);
      create.invoke(nm, sig);
      create.invoke(nm, st);
    } catch (Exception ignored) {}
  }

  /** Notification.Builder(ctx, channelId) di 26+, builder lama di bawah. */
  static Notification.Builder builder(Context ctx, String channelId) {
    if (Build.VERSION.SDK_INT >= 26) {
      try {
        // If this constructor fails, control falls through to the legacy builder, which carries no
        // channel id.
        return Notification.Builder.class
            .getConstructor(Context.class, String.class).newInstance(ctx, channelId);
      } catch (Exception ignored) {}
    }
    return new Notification.Builder(ctx);
  }

  /** Intent buka MainActivity. */
  static PendingIntent open(Context ctx) {
    Intent i = new Intent(ctx, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent instead of
    // creating duplicates.
    return PendingIntent.getActivity(ctx, 0, i, flags);
  }

  /** Notifikasi status persisten ("bot aktif"). */
  static Notification status(Context ctx, String text) {
    // Ongoing plus alert-once keep the notification pinned, so reposting it with new text makes no
    // sound.
    return builder(ctx, CH_STATUS)
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle("RaldeFen aktif")
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(open(ctx))
        .build();
  }

  /** Tampilkan notifikasi sinyal (channel penting, suara + banner). */
  static void signal(Context ctx, int id, String title, String text) {
    // Defaults and priority only matter below API 26; on 26+ the channel's importance controls
    // sound and banner.
    Notification.Builder b = builder(ctx, CH_SIGNAL)
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .setContentIntent(open(ctx))
        .setDefaults(Notification.DEFAULT_ALL)
        .setPriority(Notification.PRIORITY_HIGH);
    // Posting again with the same id replaces the earlier signal.
    try {
      ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build());
    } catch (Throwable ignored) {}
  }
}
