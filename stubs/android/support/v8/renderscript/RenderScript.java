// Stands in for the RenderScript support library's context (android.support.v8.renderscript.RenderScript).
// The scripts of this package run in plain Java on the calling thread; no native RenderScript is used.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private final Context context;

    private RenderScript(Context context) {
        this.context = context;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context);
    }

    /** Nothing native is held here, so there is nothing to free. */
    public void destroy() {
    }
}
