// Stand-in for io.fabric.sdk.android.Fabric (the Fabric SDK that starts Crashlytics), which no
// registry serves. The Crashlytics stand-in needs no start-up, so with() only notes it in the log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static volatile Fabric singleton;

    private Fabric() {
    }

    /**
     * The first call sets up the shared instance; later calls return it unchanged.
     */
    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            Log.i("Fabric", "Started with " + kits.length + " kit(s) for " + context.getPackageName()
                    + "; reports are logged locally");
        }
        return singleton;
    }
}
