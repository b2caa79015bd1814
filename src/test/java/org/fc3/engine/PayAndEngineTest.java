/*
 * Checks two separate areas. PayActivity decides for each WebView navigation whether to allow it,
 * hand it to the OS or finish the activity, and it shows a stuck panel when the page stays blank.
 * SDLActivity's native key and mouse callbacks must change the input state that Fc3Input reports,
 * read back through TouchPlayTest.engine(). The same test checks the layout of TextRaster's pixel
 * array.
 */
package org.fc3.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PayAndEngineTest {
    /**
     * Passes the page address in the "url" extra and runs the activity through setup.
     */
    private static PayActivity pay(String url) {
        return Robolectric.buildActivity(PayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("url", url)).setup().get();
    }

    private static WebView web(PayActivity a) {
        // Relies on PayActivity's layout: a frame inside the content view, with the WebView first
        // and the stuck panel as the frame's last child.
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /**
     * Builds a main-frame GET request with a user gesture and asks the activity's WebViewClient
     * about it. True means the app handled the URL and the WebView does not load it.
     */
    private static boolean navigate(WebView web, String url) {
        WebResourceRequest req = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, req);
    }

    @Test public void paymentPageRoutesAndWatchesForABlankPage() {
        // A plain http address makes the activity finish straight away.
        assertTrue(pay("http://shop.example/pay").isFinishing());

        PayActivity a = pay("https://shop.example/pay?o=1");
        WebView web = web(a);
        assertEquals("https://shop.example/pay?o=1", shadowOf(web).getLastLoadedUrl());
        // An https page is allowed to load inside the WebView.
        assertFalse(navigate(web, "https://bank.example/3ds"));
        assertFalse(a.isFinishing());

        // A bank link goes to the OS; with no app for it the https fallback loads in the page.
        assertTrue(navigate(web, "bankapp://pay?o=1"));
        assertEquals("bankapp://pay?o=1", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(navigate(web, "intent://pay#Intent;scheme=bankapp;"
                + "S.browser_fallback_url=https%3A%2F%2Fbank.example%2Fweb;end"));
        assertEquals("https://bank.example/web", shadowOf(web).getLastLoadedUrl());

        // A page that stays blank shows the stuck panel after its wait.
        ViewGroup frame = (ViewGroup) web.getParent();
        View stuck = frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(View.GONE, stuck.getVisibility());
        // Advancing 9 seconds runs the delayed check, which evaluates a script. Feeding "3" as
        // that script's result makes the panel appear.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("3");
        assertEquals(View.VISIBLE, stuck.getVisibility());

        // This address ends the payment: the activity finishes with RESULT_OK.
        assertTrue(navigate(web, "https://shop.example/spasibo?o=1"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test public void engineCallbacksReachTheEngineAndTextIsRastered() {
        // Fc3Input state is static, so it is made live and cleared of keys held by earlier tests.
        Fc3Input.live = true;
        Fc3Input.releaseAll();
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_W);
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_D);
        // W and D together give full forward and full right movement, printed with three decimals.
        assertEquals("1.000,1.000", TouchPlayTest.engine().get("move"));
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_W);
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_D);
        assertEquals("0.000,0.000", TouchPlayTest.engine().get("move"));
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT);
        assertEquals("1", TouchPlayTest.engine().get("walk"));
        SDLActivity.onNativeKeyDown(KeyEvent.KEYCODE_R);
        // "held" is a bitmask with one bit per control, here the C_RELOAD bit.
        assertEquals(String.valueOf(1 << Fc3Input.C_RELOAD), TouchPlayTest.engine().get("held"));
        SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_R);

        String[] before = TouchPlayTest.engine().get("look").split(",");
        // Compares the look values before and after, so the test holds whatever the starting angle
        // is. This call must move them by exactly 4 and -2.
        SDLActivity.onNativeMouse(0, 2, 4f, -2f, true);
        String[] after = TouchPlayTest.engine().get("look").split(",");
        assertEquals(4f, Float.parseFloat(after[0]) - Float.parseFloat(before[0]), 0.001f);
        assertEquals(-2f, Float.parseFloat(after[1]) - Float.parseFloat(before[1]), 0.001f);
        // The primary mouse button sets the fire bit; the next call clears "held" back to 0.
        SDLActivity.onNativeMouse(MotionEvent.BUTTON_PRIMARY, 0, 0, 0, false);
        assertEquals(String.valueOf(1 << Fc3Input.C_FIRE), TouchPlayTest.engine().get("held"));
        SDLActivity.onNativeMouse(0, 1, 0, 0, false);
        assertEquals("0", TouchPlayTest.engine().get("held"));

        // render returns width and height in the first two ints, followed by width × height
        // pixels. That is why the array length is 2 + w·h.
        int[] small = TextRaster.render("ОК", 20f, false);
        int[] big = TextRaster.render("ОГОНЬ ПО ГОТОВНОСТИ", 20f, true);
        assertEquals(2 + small[0] * small[1], small.length);
        assertEquals(2 + big[0] * big[1], big.length);
        // The longer string must come out wider.
        assertTrue(big[0] > small[0]);
    }
}
