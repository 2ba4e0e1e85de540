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
    String cs;

    // Repro is set up before Adjust, once per process, in Application.onCreate.
    Repro.disableInAppMessagesOnForegroundTransition();
    cs = getString(R.string.repro_api_key);
    Intrinsics.checkNotNullExpressionValue(cs, "getString(...)");
    Repro.setup(this, cs);
    cs = getResources().getString(R.string.adjust_app_token);
    Intrinsics.checkNotNullExpressionValue(cs, "getString(...)");
    String appToken = cs;
    cs = getResources().getString(R.string.environment);
    Intrinsics.checkNotNullExpressionValue(cs, "getString(...)");
    String env = cs;
    // Only the exact value "prd" selects production with INFO logging. Any other value, including
    // empty, uses sandbox with VERBOSE.
    String string = Intrinsics.areEqual(env, "prd") ? "production" : "sandbox";
    LogLevel level = Intrinsics.areEqual(env, "prd") ? LogLevel.INFO : LogLevel.VERBOSE;
    AdjustConfig config = new AdjustConfig(this, appToken, string);
    config.setLogLevel(level);
    Adjust.onCreate(config);
  }
}
