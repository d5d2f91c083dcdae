/*
 * Stand-in for AndroidX RenderScript (androidx.renderscript, the support RenderScript, which no
 * registry serves): the context object of a small Java replacement that runs ScriptIntrinsicBlur
 * on the CPU.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Nothing native to free here: the replacement keeps no context. */
    public void destroy() {
    }
}
