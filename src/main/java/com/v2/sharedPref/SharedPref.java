package com.v2.sharedPref;

import android.content.Context;
import android.content.SharedPreferences;

import com.ai.app.lib_main_android_v2.R;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/**
 * The app's stored settings: plan, sign-in state, the day's generation count and the plan config.
 */
public class SharedPref {
    private static final String PREF_NAME = "app_pref";
    private final Context context;
    private final SharedPreferences pref;

    public SharedPref(Context context) {
        this.context = context.getApplicationContext();
        this.pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isPremium() {
        return pref.getBoolean("is_premium", false);
    }

    public boolean isUserSignIn() {
        return pref.getBoolean("is_user_sign_in", false);
    }

    /** The signed-in account's id; the Firebase records sit under it. */
    public String userId() {
        return pref.getString("user_id", "");
    }

    public void setUserSignIn(String userId) {
        pref.edit().putBoolean("is_user_sign_in", true).putString("user_id", userId).apply();
    }

    /** The bought plan's product id, "" until a plan is bought. */
    public String productID() {
        return pref.getString("product_id", "");
    }

    public void setPremium(String productID) {
        pref.edit().putBoolean("is_premium", true).putString("product_id", productID).apply();
    }

    public long dailyCountLimit() {
        return pref.getLong("daily_count_limit", 5);
    }

    /** The generations made today; a new day starts again at 0. */
    public long dailyUsedCount() {
        return today().equals(pref.getString("daily_used_day", "")) ? pref.getLong("daily_used_count", 0) : 0;
    }

    public void addDailyUsedCount() {
        pref.edit().putString("daily_used_day", today()).putLong("daily_used_count", dailyUsedCount() + 1).apply();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** The plan config as JSON: the stored one, else the bundled remote-config defaults. */
    public String planList() {
        String stored = pref.getString("plan_list", null);
        if (stored != null) return stored;
        try (InputStream in = context.getResources().openRawResource(R.raw.remote_config_defaults);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : null;
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
