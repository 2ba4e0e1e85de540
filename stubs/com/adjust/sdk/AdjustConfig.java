// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustConfig (an attribution service not rebuilt
// here): the app token, the environment ("sandbox" or "production") and the log level.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
  public final Context context;
  public final String appToken;
  public final String environment;
  public LogLevel logLevel = LogLevel.INFO;

  public AdjustConfig(Context context, String appToken, String environment) {
    this.context = context;
    this.appToken = appToken;
    this.environment = environment;
  }

  public void setLogLevel(LogLevel logLevel) {
    this.logLevel = logLevel;
  }
}
