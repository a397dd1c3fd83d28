/*
 * Installs the in-memory AndroidKeyStore provider before building the activity, then stores an
 * ANDROID_ID before asking for the device id, because the id cannot be made without one.
 */
package app.sinal.sinal_m3u;

import android.provider.Settings;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import keystore.AndroidKeyStoreProvider;

// The README's start example: starts MainActivity as Android does and prints what its jobs give.
@RunWith(RobolectricTestRunner.class)
public class MainActivityExample {
    @Test
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this value getAppDeviceId throws IllegalStateException, as MainActivityTest
        // checks.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        System.out.println("device id: " + activity.getAppDeviceId());
        System.out.println("version: " + activity.getAppVersionInfo());
        System.out.println("diagnostics: " + activity.collectDiagnostics());
        // Each call gives a fresh three-part string starting with "v1:", which readLocalSecret
        // turns back into "hello".
        String secret = activity.createLocalSecret("hello");
        System.out.println("local secret: " + secret + " reads back as " + activity.readLocalSecret(secret));
    }
}
