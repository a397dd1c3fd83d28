package app.sinal.sinal_m3u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        Security.addProvider(new AndroidKeyStoreProvider());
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

    @Test
    public void localSecretRoundTrips() throws Exception {
        String first = activity.createLocalSecret("token \u00e7");
        String second = activity.createLocalSecret("token \u00e7");
        assertNotEquals(first, second);
        assertEquals(3, first.split(":").length);
        assertTrue(first.startsWith("v1:"));
        assertEquals("token \u00e7", activity.readLocalSecret(first));
        assertEquals("token \u00e7", activity.readLocalSecret(second));
    }

    @Test
    public void readLocalSecretRefusesBadInput() throws Exception {
        String secret = activity.createLocalSecret("value");
        String[] parts = secret.split(":");
        String shortIv = Base64.getEncoder().encodeToString(new byte[8]);
        for (String bad : new String[]{"v2:" + parts[1] + ":" + parts[2], parts[1] + ":" + parts[2],
                "v1:" + shortIv + ":" + parts[2]}) {
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> activity.readLocalSecret(bad));
            assertEquals("Prote\u00e7\u00e3o local inv\u00e1lida.", refused.getMessage());
        }
        byte[] cipherText = Base64.getDecoder().decode(parts[2]);
        cipherText[0] ^= 1;
        String altered = "v1:" + parts[1] + ":" + Base64.getEncoder().encodeToString(cipherText);
        assertThrows(AEADBadTagException.class, () -> activity.readLocalSecret(altered));
    }

    @Test
    public void deviceKeyPairIsMadeOnceAndSigns() throws Exception {
        KeyPair pair = activity.getOrCreateKeyPair();
        assertEquals(pair.getPublic(), activity.getOrCreateKeyPair().getPublic());

        byte[] data = "sinal".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(activity.getOrCreateKeyPair().getPrivate());
        signer.update(data);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signer.sign()));
    }
}
