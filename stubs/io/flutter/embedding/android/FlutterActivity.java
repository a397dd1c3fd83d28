// Stand-in for Flutter's activity, which hosts the Flutter engine; the engine is not here, so
// this is a plain Android activity.
package io.flutter.embedding.android;

public class FlutterActivity extends android.app.Activity {
}
