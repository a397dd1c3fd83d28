package app.sinal.sinal_m3u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startKeepsTheScreenOn() {
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void deviceIdHashesPackageAndAndroidId() throws Exception {
        IllegalStateException missing = assertThrows(IllegalStateException.class, activity::getAppDeviceId);
        assertEquals("ANDROID_ID indispon\u00edvel.", missing.getMessage());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("sinal-v1|app.sinal.sinal_m3u|9774d56d682e549c".getBytes(StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder();
        for (int index = 0; index < 8; index++) {
            if (index > 0 && index % 2 == 0) {
                expected.append('-');
            }
            expected.append(String.format("%02x", digest[index]));
        }
        assertEquals(expected.toString(), activity.getAppDeviceId());
        assertEquals(activity.getAppDeviceId(), activity.getAppDeviceId());
    }
}
