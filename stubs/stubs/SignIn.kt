// Stand-in for the Google sign-in service, which can't be had here: it signs in a local account
// (one per install, kept in the app's preferences) and gives its id.
package stubs

import android.content.Context

import java.util.UUID

object SignIn {
    fun signIn(context: Context): String {
        val pref = context.getSharedPreferences("local_account", Context.MODE_PRIVATE)
        return pref.getString("id", null) ?: UUID.randomUUID().toString().also { pref.edit().putString("id", it).apply() }
    }
}
