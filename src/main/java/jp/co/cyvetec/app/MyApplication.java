/*
 * Initializes the Repro and Adjust SDKs when the application process starts. Repro's in-app
 * messages on foreground transition are disabled before Repro.setup runs with the API key
 * resource.
 */
package jp.co.cyvetec.app;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;

import io.flutter.app.FlutterApplication;
import io.repro.android.Repro;

import kotlin.jvm.internal.Intrinsics;

public final class MyApplication extends FlutterApplication {

  @Override
  public void onCreate() {
    super.onCreate();

    Repro.disableInAppMessagesOnForegroundTransition();
    String apiKey = getString(R.string.repro_api_key);
    Intrinsics.checkNotNullExpressionValue(apiKey, "getString(...)");
    Repro.setup(this, apiKey);
    String appToken = getResources().getString(R.string.adjust_app_token);
    Intrinsics.checkNotNullExpressionValue(appToken, "getString(...)");
    String env = getResources().getString(R.string.environment);
    Intrinsics.checkNotNullExpressionValue(env, "getString(...)");
    // Only the exact value prd selects production with INFO logs; any other value, such as stg,
    // selects sandbox with VERBOSE logs.
    String environment = Intrinsics.areEqual(env, "prd") ? "production" : "sandbox";
    LogLevel level = Intrinsics.areEqual(env, "prd") ? LogLevel.INFO : LogLevel.VERBOSE;
    AdjustConfig config = new AdjustConfig(this, appToken, environment);
    config.setLogLevel(level);
    Adjust.onCreate(config);
  }
}
