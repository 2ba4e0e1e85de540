// Stand-in for the Flutter embedding's io.flutter.embedding.android.FlutterActivity (not served on
// Maven Central). Like Flutter, onCreate creates the engine and calls configureFlutterEngine, and
// onNewIntent pushes the intent's link to Dart's router on the "flutter/navigation" channel. No
// Dart code runs: a test plays the Dart side through the engine's DartExecutor.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  /** Called once the engine exists, for the app to register its channels and plugins. */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (flutterEngine != null && intent.getData() != null) {
      // Flutter wraps the route in a map under "location"; this stub sends the link string bare.
      new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "flutter/navigation")
          .invokeMethod("pushRouteInformation", intent.getData().toString());
    }
  }
}
