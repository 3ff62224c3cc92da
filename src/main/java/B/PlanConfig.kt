package B

import com.v2.sharedPref.SharedPref
import com.v2.utilities.CmnUtils

/**
 * Reads the stored plan config as [cls]; a missing config throws NullPointerException([message]).
 */
object PlanConfig {
    fun <T> readAs(sharedPref: SharedPref, cmnUtils: CmnUtils, cls: Class<T>, message: String): T =
        cmnUtils.convertClass(sharedPref.planList(), cls) ?: throw NullPointerException(message)
}
