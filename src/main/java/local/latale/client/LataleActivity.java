package local.latale.client;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.libsdl.app.SDLActivity;

/** SDL activity: cutout/notch usage, keep-screen-on, display metrics, IME height, audio focus. */
public class LataleActivity extends SDLActivity implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Built once and reused, so onPause abandons the same request that onResume made.
     */
    private AudioFocusRequest mFocusRequest;

    // Polls the soft-keyboard height and hands changes to the native side.
    // Only posted while the activity is resumed.
    private final Handler mImeHandler = new Handler(Looper.getMainLooper());
    private int mImeLast = -2; // last delivered height; -2 = nothing delivered yet
    private final Runnable mImePoll = new Runnable() {
        @Override public void run() {
            int h = -1; // -1 = unknown (API < 30 or no insets available)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsets wi = getWindow().getDecorView().getRootWindowInsets();
                    if (wi != null) {
                        h = wi.isVisible(WindowInsets.Type.ime())
                                ? wi.getInsets(WindowInsets.Type.ime()).bottom : 0;
                    }
                }
            } catch (Throwable ignored) { /* keep polling */ }
            // While native is not ready, mImeLast stays unchanged, so the height is sent on the
            // first poll after it is. sNativeReady is static and never reset.
            if (h != mImeLast && sNativeReady) {
                mImeLast = h;
                try { nativeImeHeight(h); } catch (UnsatisfiedLinkError ignored) {}
            }
            // Re-posts itself every 120 ms until onPause removes it.
            mImeHandler.postDelayed(this, 120);
        }
    };

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in order, SDL3 before main.
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // On API 28+, lets the window extend into a cutout on the short screen edges.
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Native calls are allowed from here on.
        sNativeReady = true;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            // Real metrics include the areas covered by system bars.
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            nativeDisplayMetrics(dm.xdpi, dm.ydpi, dm.densityDpi, dm.widthPixels, dm.heightPixels);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish exits the process; recreation for configuration changes does not.
        if (isFinishing()) {
            // End the process together with the finished activity.
            System.exit(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the callback first keeps a single poll loop if onResume runs again without
        // onPause.
        mImeHandler.removeCallbacks(mImePoll);
        mImeHandler.post(mImePoll);
        // Request audio focus and tell the native side whether it was granted.
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (mFocusRequest == null) {
                mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                    .setOnAudioFocusChangeListener(this)
                    .build();
            }
            // Focus is requested on every resume; any result other than granted is reported as not
            // granted.
            int result = am.requestAudioFocus(mFocusRequest);
            notifyFocus(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        }
    }

    @Override
    protected void onPause() {
        // Stop the IME poll and release audio focus while paused.
        mImeHandler.removeCallbacks(mImePoll);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null && mFocusRequest != null) {
            am.abandonAudioFocusRequest(mFocusRequest);
        }
        super.onPause();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only full AUDIOFOCUS_GAIN counts as gained; transient losses and ducking report false.
        notifyFocus(focusChange == AudioManager.AUDIOFOCUS_GAIN);
    }

    // Set once onCreate has run; guards the native calls.
    private static boolean sNativeReady = false;

    private static void notifyFocus(boolean gained) {
        // Skip the native call until onCreate has run.
        if (!sNativeReady) return;
        try {
            nativeAudioFocus(gained);
        } catch (UnsatisfiedLinkError e) {
            // Native library may not be loaded yet - this can happen very early in activity lifecycle
        }
    }

    static native void nativeAudioFocus(boolean gained);
    static native void nativeDisplayMetrics(float xdpi, float ydpi, int densityDpi, int widthPx, int heightPx);
    // Soft-keyboard height in pixels (0 = hidden, -1 = unknown), sent by mImePoll.
    static native void nativeImeHeight(int px);
}
