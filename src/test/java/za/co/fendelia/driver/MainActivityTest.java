package za.co.fendelia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsTheAppPageWithTheBridge() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup root = a.findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertTrue(web instanceof TripWebView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
        ShadowWebView sw = shadowOf(web);
        assertEquals(MainActivity.HOME, sw.getLastLoadedUrl());
        assertNotNull(sw.getJavascriptInterface("FendeliaAndroid"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith("FendeliaAndroid/1.0.0"));
    }
}
