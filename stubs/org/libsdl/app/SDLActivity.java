// Stand-in for SDL's Java activity, which no package registry serves. SDL and the native game are
// not part of this repository; this only lets LataleActivity build and run.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {

    /** Native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only loads libraries; SDL's real onCreate also builds its surface and starts native
        // code.
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError ignored) {
                // 这里没有原生库：native 方法保持未链接
            }
        }
    }
}
