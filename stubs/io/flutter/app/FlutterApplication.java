// Stand-in for the Flutter embedding's io.flutter.app.FlutterApplication (not served on Maven
// Central). No Dart VM is started here: the application is a plain Android Application.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}
