package com.raldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;


import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("raldefen", Context.MODE_PRIVATE);
  }

  private static View find(MainActivity a, String text) {
    ArrayList<View> out = new ArrayList<>();
    a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
    return out.isEmpty() ? null : out.get(0);
  }

  private static WebView web(View v) {
    if (v instanceof WebView) return (WebView) v;
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        WebView w = web(g.getChildAt(i));
        if (w != null) return w;
      }
    }
    return null;
  }

  @Test public void launchShowsSetupWithoutAddressAndChartWithOne() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(find(a, "1. Tes koneksi"));

    prefs().edit().putString("host", "127.0.0.1:8787/x").apply();
    MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("http://127.0.0.1:8787", prefs().getString("base", ""));
    WebView w = web(b.getWindow().getDecorView());
    assertEquals("http://127.0.0.1:8787/terminal", shadowOf(w).getLastLoadedUrl());
  }
}
