/*
 * Launches the app once as the launcher would and checks the cold start end to end. It checks the
 * splash's logo and texts, the hidden offline panel and the first URL. It then checks the bridge
 * script run when the first trusted page finishes, the splash's timing, and the single
 * release-feed request that follows.
 */
package com.melvania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashShowsUntilFirstTrustedPageThenUpdateCheckRunsOnce() throws Exception {
        // The splash's dots spin forever; a paused Choreographer keeps them from moving the clock.
        ShadowChoreographer.setPaused(true);
        MainActivity app = TestSupport.launch().get();
        List<View> splash = new ArrayList<>();
        collect(app.splash, splash);
        ImageView logo = (ImageView) splash.stream().filter(v -> v instanceof ImageView).findFirst().get();
        BitmapDrawable art = (BitmapDrawable) logo.getDrawable();
        // The logo's centre pixel must have exactly this colour, so a change to the drawn art
        // fails here.
        assertEquals(Color.rgb(90, 43, 145), art.getBitmap().getPixel(art.getBitmap().getWidth() / 2, art.getBitmap().getHeight() / 2));
        // Splash texts come in view-tree order, as collect visits them depth first.
        assertEquals(List.of("MAPLE INK STUDIO", "Loading…"), splash.stream().filter(v -> v instanceof TextView).map(v -> ((TextView) v).getText().toString()).toList());
        assertEquals(View.GONE, app.offline.getVisibility());
        assertEquals("https://harborcopy.example/?androidApp=1", shadowOf(app.web).getLastLoadedUrl());

        WebViewClient engine = shadowOf(app.web).getWebViewClient();
        // Finishing the first trusted page runs the bridge script and starts the splash's
        // countdown.
        engine.onPageFinished(app.web, "https://harborcopy.example/?androidApp=1");
        assertEquals(app.bridgeScript(), shadowOf(app.web).getLastEvaluatedJavascript());
        // At 1399 ms after the first page the splash is still attached and fully opaque; by 1699
        // ms it has been removed.
        frames(1399);
        assertSame(app.content, app.splash.getParent());
        assertEquals(1f, app.splash.getAlpha(), 0f);
        frames(300);
        assertNull(app.splash.getParent());
        // After a second finished page, two more seconds and a settled io worker, the log must
        // still hold exactly one feed request, so the check does not repeat per page.
        engine.onPageFinished(app.web, "https://harborcopy.example/orders");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        TestSupport.settle(app);
        assertEquals(List.of("/api/public/app-releases"), TestSupport.requested);
    }

    /** Moves the clock frame by frame, so animations run as they would on a device. */
    private static void frames(int millis) {
        // Steps of 16 ms with a shorter last step: 1399 ms becomes 87 steps of 16 and then one of
        // 7, so the total matches exactly.
        for (int at = 0; at < millis; at += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - at)));
    }

    /**
     * Depth first, parent before children, so the list keeps layout order.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }
}
