/*
 * WebView subclass that, while TrackingService.running is true, tells the WebView its hidden
 * window is VISIBLE, and passes the real state to a JavaScript hook instead. offScreen records
 * whether the page was last told it is hidden, so tellPage fires only on transitions: false once
 * when hiding, true once when shown again. If recording stops while hidden, the next VISIBLE still
 * tells the page true.
 */
package za.co.fendelia.driver;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView that keeps running while off-screen during a trip.
 *
 * While recording, a window that is not visible is reported to the WebView as VISIBLE so it does
 * not pause JavaScript, and the page is told about the real visibility change instead.
 */
final class TripWebView extends WebView {

    /** True only while this view has been told it is off-screen; flipped on change only. */
    private boolean offScreen = false;

    TripWebView(Context c) {
        super(c);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility != VISIBLE && TrackingService.running) {
            // Keep the window's visibility reported as VISIBLE while recording so the
            // JavaScript timers keep firing.
            super.onWindowVisibilityChanged(VISIBLE);
            if (!offScreen) {
                offScreen = true;
                tellPage(false);
            }
        } else {
            super.onWindowVisibilityChanged(visibility);
            // Entered whenever recording is off or the window is visible, so a hidden window while
            // not recording passes through unchanged.
            if (visibility == VISIBLE && offScreen) {
                offScreen = false;
                tellPage(true);
            }
        }
    }

    /**
     * Tell the page about the visibility change through window.__fendeliaNative.screen, if the
     * page has installed it; otherwise this is a no-op.
     */
    private void tellPage(boolean visible) {
        // The boolean concatenates as true or false, each && stops at the first missing part, and
        // the null callback discards the result.
        evaluateJavascript("window.__fendeliaNative&&window.__fendeliaNative.screen&&"
                + "window.__fendeliaNative.screen(" + visible + ")", null);
    }
}
