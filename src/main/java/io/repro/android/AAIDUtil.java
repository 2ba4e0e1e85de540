package io.repro.android;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Method;

/**
 * Reads the Google advertising ID (AAID) when the app allows it with the manifest meta-data
 * {@code io.repro.android.AaidCollectionEnabled}. The ID comes from Google Play services'
 * AdvertisingIdClient when the app ships it; without it no ID is reported.
 */
final class AAIDUtil {

    static final String METADATA_KEY_AAID_COLLECTION = "io.repro.android.AaidCollectionEnabled";

    interface Callback {
        void onRetrieveAAID(String adId);
    }

    private AAIDUtil() {
    }

    static boolean getAaidCollectionFlag() {
        Bundle metaData = Utils.getMetaData();
        // The flag is false when there is no meta-data or the key is absent.
        return metaData != null && metaData.getBoolean(METADATA_KEY_AAID_COLLECTION, false);
    }

    /**
     * Asks Play services off the calling thread (it blocks); the callback gets the ID on that
     * thread, and is not called when the ID can't be had or ad tracking is limited.
     */
    static void retrieveAAID(final Context context, final Callback callback) {
        // A new thread is started on every call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The client is looked up by reflection, so the SDK runs without Play
                    // services' ads library. A missing class ends in the catch below.
                    Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    Method isLimited = info.getClass().getMethod("isLimitAdTrackingEnabled");
                    if (!(Boolean) isLimited.invoke(info)) {
                        callback.onRetrieveAAID((String) info.getClass().getMethod("getId").invoke(info));
                    }
                } catch (Throwable e) {
                    Log.v("AAID is not available: " + e);
                }
            }
        }, "io.repro.android.AAIDUtil").start();
    }
}
