/*
 * Wraps the default SharedPreferences with static accessors for a receipt, a voucher, the chosen
 * locale, the marker clustering flag and the last map camera. The receipt, voucher and locale are
 * cached in static fields: the first read loads them, and each save updates the cache and then
 * commits synchronously. The clustering flag and camera values are read from preferences on every
 * call.
 */
package com.cynovik.roadatlas.iceland;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class Settings {
    private static String sReceipt;
    private static String sVoucher;
    private static String sLocaleStr;
    private static Locale sLocale;

    public static String getReceipt(Context context) {
        // The cache is filled on the first call only; a missing value becomes "", so later calls
        // skip preferences even when the stored value is empty.
        if (sReceipt == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sReceipt = sp.getString("receipt", "");
        }

        return sReceipt;
    }

    public static void saveReceipt(Context context, String receipt) {
        sReceipt = receipt;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("receipt", receipt).commit();
    }

    public static String getVoucher(Context context) {
        if (sVoucher == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sVoucher = sp.getString("voucher", "");
        }

        return sVoucher;
    }

    public static void saveVoucher(Context context, String voucher) {
        sVoucher = voucher;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("voucher", voucher).commit();
    }

    /**
     * Use it when application is fully initialized.
     */
    public static Locale getLocale() {
        // Throws unless getLocale(Context) or setLocale has already filled sLocale.
        if (sLocale == null) {
            throw new RuntimeException("getLocale should be called after it's initialized");
        }
        // With no explicit locale stored, the current system default is returned on each call
        // rather than the value cached earlier, so later changes to the default are followed.
        if (sLocaleStr == null) {
            return Locale.getDefault();
        }
        return sLocale;
    }

    public static Locale getLocale(Context context) {
        if (sLocale == null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // A null string means "follow the system", and sLocale then only marks the cache as
            // loaded.
            sLocaleStr = sp.getString("locale", null);
            if (sLocaleStr == null) {
                sLocale = Locale.getDefault();
            } else {
                sLocale = new Locale(sLocaleStr);
            }
        }
        if (sLocaleStr == null) {
            return Locale.getDefault();
        }
        return sLocale;
    }

    public static void setLocale(Context context, String localeStr) {
        // Both null skips the update; null versus non-null, or different text, applies it, and so
        // does equal text held in a different String object, because the first test compares
        // references.
        if (localeStr != sLocaleStr
                || (localeStr != null && !localeStr.equals(sLocaleStr))) {
            Locale locale = null;
            if (localeStr == null) {
                locale = Locale.getDefault();
            } else {
                locale = new Locale(localeStr);
            }
            sLocale = locale;
            sLocaleStr = localeStr;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putString("locale", localeStr).commit();

            // After saving, the new locale is pushed into the running app so it takes effect
            // without a restart.
            RoadAtlasApp.getApp(context).overrideLocale(sLocale);
        }
    }

    public static void setClusterEnabled(Context context, boolean enabled) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("pref_cluster_enabled", enabled).commit();
    }

    public static boolean isClusterEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Clustering is on until it is explicitly disabled.
        return sp.getBoolean("pref_cluster_enabled", true);
    }

    public static void saveMapCamera(Context context, GoogleMap map) {
        CameraPosition cp = map.getCameraPosition();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Latitude and longitude are narrowed from double to float, because SharedPreferences has
        // no double type.
        sharedPreferences.edit()
                .putFloat("pref_map_camera_zoom", cp.zoom)
                .putFloat("pref_map_camera_lat", (float) cp.target.latitude)
                .putFloat("pref_map_camera_lng", (float) cp.target.longitude)
                .commit();
    }

    public static CameraUpdate getSavedMapCamera(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // These defaults apply until saveMapCamera has stored a position; the three keys are
        // always written together.
        float lat = sharedPreferences.getFloat("pref_map_camera_lat", 64.6765f);
        float lng = sharedPreferences.getFloat("pref_map_camera_lng", -19f);
        float zoom = sharedPreferences.getFloat("pref_map_camera_zoom", 5.3f);

        return CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat, lng), zoom);
    }

}
