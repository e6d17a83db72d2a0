/*
 * Robolectric check of the game activity's window and audio handling. After setup the window has
 * keep-screen-on and short-edge cutout mode. Resuming requests audio focus, and pausing abandons
 * that same request object.
 */
package local.latale.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class LataleActivityTest {

    @Test
    public void gameActivityKeepsScreenOnAndHoldsAudioFocusWhileResumed() {
        // 不 finish/destroy：onDestroy 会 System.exit
        ActivityController<LataleActivity> c = Robolectric.buildActivity(LataleActivity.class).setup();
        WindowManager.LayoutParams lp = c.get().getWindow().getAttributes();
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                lp.layoutInDisplayCutoutMode);
        ShadowAudioManager am = shadowOf(c.get().getSystemService(AudioManager.class));
        AudioFocusRequest req = am.getLastAudioFocusRequest().audioFocusRequest;
        assertNotNull(req);
        assertNull(am.getLastAbandonedAudioFocusRequest());
        c.pause();
        // assertSame proves the exact request object is released, not just any request.
        assertSame(req, am.getLastAbandonedAudioFocusRequest());
    }
}
