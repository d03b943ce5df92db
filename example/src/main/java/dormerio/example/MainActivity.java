/*
 * Declares an Android activity with an empty body, so it only inherits android.app.Activity
 * behavior.
 */
package dormerio.example;

public class MainActivity extends android.app.Activity {
}
