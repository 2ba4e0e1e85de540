/*
 * Hosts the Flutter UI and bridges it to native code over a MethodChannel named native_bridge.
 * Dart calls either register push notifications with Repro or acknowledge an Adjust set-up
 * request. Deep-link URIs from the launch intent or later intents are sent to Dart as
 * adjustDeepLinkCallback when the channel exists and the URL contains fanclmembers; otherwise they
 * are kept in pendingDeepLink, which configureFlutterEngine sends once the channel is built. A
 * restored state makes the next onNewIntent delay the framework's handling.
 */
package jp.co.cyvetec.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.repro.android.Repro;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainActivity extends FlutterActivity {
  public static final Companion Companion = new Companion(null);

  /**
   * Set by onRestoreInstanceState and cleared by the next onNewIntent, so only the first new
   * intent after a restore is delayed.
   */
  public boolean deferNewIntent;

  public MethodChannel methodChannel;

  public String pendingDeepLink;

  /**
   * Dispatches on the call's method name; both handled branches complete result with null.
   */
  public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
    Intrinsics.checkNotNullParameter(activity, "this$0");
    Intrinsics.checkNotNullParameter(call, "call");
    Intrinsics.checkNotNullParameter(result, "result");
    if (Intrinsics.areEqual(call.method, "registerNotification")) {
      Repro.enablePushNotification();
      result.success(null);
    } else if (Intrinsics.areEqual(call.method, "adjustSetUp")) {
      activity.handleAdjustSetUp(call, result);
    }
  }

  public static final void deliverNewIntent(MainActivity activity, Intent intent) {
    Intrinsics.checkNotNullParameter(activity, "this$0");
    Intrinsics.checkNotNullParameter(intent, "$intent");
    activity.callSuperOnNewIntent(intent);
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
    super.configureFlutterEngine(flutterEngine);
    this.methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "native_bridge");
    this.methodChannel.setMethodCallHandler((call, result) -> MainActivity.handleMethodCall(this, call, result));
    // Flushes a link captured before the channel existed, since sendDeepLink would have dropped it
    // while methodChannel was null.
    if (this.pendingDeepLink != null) {
      sendDeepLink(this.pendingDeepLink);
    }
  }

  public final void sendDeepLink(String url) {
    // Returns silently until configureFlutterEngine has built the channel.
    if (this.methodChannel == null) return;
    this.methodChannel.invokeMethod("adjustDeepLinkCallback", url);
  }

  public final void handleAdjustSetUp(MethodCall call, MethodChannel.Result result) {
    result.success(null);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if ((getIntent() != null ? getIntent().getData() : null) != null) {
      String url = String.valueOf(getIntent().getData());
      // Example: a URI containing fanclmembers with the channel ready goes to Dart now; any other
      // URI, or any URI arriving before the channel exists, is stored for configureFlutterEngine.
      if (StringsKt.contains(url, "fanclmembers", false) && this.methodChannel != null) {
        sendDeepLink(url);
      } else {
        this.pendingDeepLink = url;
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    Intrinsics.checkNotNullParameter(intent, "intent");
    // After a state restore, pass the intent on only after a delay.
    if (this.deferNewIntent) {
      final MainActivity activity = this;
      // The delayed runnable reaches the superclass handler through deliverNewIntent after 3000
      // ms.
      new Handler().postDelayed(new Runnable() {

        @Override
        public void run() {
          MainActivity.deliverNewIntent(activity, intent);
        }
      }, 3000L);
    } else {
      super.onNewIntent(intent);
    }
    this.deferNewIntent = false;
    // Deep-link handling runs immediately even when framework delivery is delayed.
    if (intent.getData() != null) {
      String url = String.valueOf(intent.getData());
      if (StringsKt.contains(url, "fanclmembers", false) && this.methodChannel != null) {
        sendDeepLink(url);
      } else {
        this.pendingDeepLink = url;
      }
    }
    // Makes getIntent return this newest intent for later reads.
    setIntent(intent);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onRestart() {
    super.onRestart();
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    Intrinsics.checkNotNullParameter(savedInstanceState, "savedInstanceState");
    super.onRestoreInstanceState(savedInstanceState);
    this.deferNewIntent = true;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Intrinsics.checkNotNullParameter(outState, "outState");
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    public Companion() {
    }
  }

  private void callSuperOnNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }
}
