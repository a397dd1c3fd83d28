// Stand-in for Flutter's activity, which hosts the Flutter engine; the engine is not here, so
// this is a plain Android activity.
package unnamed;

public class vn extends android.app.Activity {
}
