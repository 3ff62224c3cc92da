// Stand-in for the analytics service, which can't be had here: each event and its parameters go to
// Logcat.
package stubs

import android.util.Log

object Analytics {
    fun logEvent(name: String, params: Map<String, Any?>?) {
        Log.i("Analytics", if (params == null) name else "$name $params")
    }
}
