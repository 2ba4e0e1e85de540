// Stand-in for the Adjust SDK's com.adjust.sdk.Adjust (an attribution service not rebuilt here):
// onCreate keeps the configuration it was started with and logs it; nothing is sent anywhere.
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
  private static AdjustConfig config;

  private Adjust() {
  }

  public static void onCreate(AdjustConfig adjustConfig) {
    config = adjustConfig;
    Log.println(adjustConfig.logLevel == LogLevel.VERBOSE ? Log.VERBOSE : Log.INFO, "Adjust",
        "started: token=" + adjustConfig.appToken + " environment=" + adjustConfig.environment
            + " logLevel=" + adjustConfig.logLevel);
  }

  /** Not in Adjust: the configuration onCreate was last given, or null before it. */
  public static AdjustConfig getConfig() {
    return config;
  }
}
