/*
 * Checks what MainActivity does for its host under Robolectric: it keeps the screen on, hashes a
 * device id from the package and ANDROID_ID, encrypts local secrets, reuses one signing key pair,
 * reports version and device figures, resolves and installs update files and opens the
 * unknown-sources settings. Before each test the in-memory AndroidKeyStore provider is installed
 * and then a fresh activity is built. Intents the activity starts are not opened; they are read
 * back from Robolectric's shadow of the activity.
 */
package app.sinal.sinal_m3u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Security.addProvider returns -1 and changes nothing when a provider with this name is
        // already installed, so repeating it before every test is harmless; the provider's key map
        // is static and so outlives a single test.
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startKeepsTheScreenOn() {
        int flags = activity.getWindow().getAttributes().flags;
        // Only the keep-screen-on bit is tested; other window flags may be set as well.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void deviceIdHashesPackageAndAndroidId() throws Exception {
        // A fresh Robolectric run has no ANDROID_ID stored yet, and the id must be refused rather
        // than derived from nothing.
        IllegalStateException missing = assertThrows(IllegalStateException.class, activity::getAppDeviceId);
        assertEquals("ANDROID_ID indispon\u00edvel.", missing.getMessage());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The expected id is built by hand: SHA-256 of "sinal-v1|<package>|<ANDROID_ID>", keeping
        // only the first 8 digest bytes.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("sinal-v1|app.sinal.sinal_m3u|9774d56d682e549c".getBytes(StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder();
        for (int index = 0; index < 8; index++) {
            // A dash goes before bytes 2, 4 and 6, so the 8 bytes become four groups of four
            // lowercase hex digits, 19 characters in all, such as "xxxx-xxxx-xxxx-xxxx".
            if (index > 0 && index % 2 == 0) {
                expected.append('-');
            }
            expected.append(String.format("%02x", digest[index]));
        }
        assertEquals(expected.toString(), activity.getAppDeviceId());
        // The id is a pure function of its inputs, so two calls must match.
        assertEquals(activity.getAppDeviceId(), activity.getAppDeviceId());
    }

    @Test
    public void localSecretRoundTrips() throws Exception {
        String first = activity.createLocalSecret("token \u00e7");
        String second = activity.createLocalSecret("token \u00e7");
        // The same text encrypted twice must differ, so each call has to draw fresh randomness.
        assertNotEquals(first, second);
        // Base64 never produces ':', so splitting on ':' always yields exactly the version, the IV
        // and the ciphertext.
        assertEquals(3, first.split(":").length);
        assertTrue(first.startsWith("v1:"));
        assertEquals("token \u00e7", activity.readLocalSecret(first));
        assertEquals("token \u00e7", activity.readLocalSecret(second));
    }

    @Test
    public void readLocalSecretRefusesBadInput() throws Exception {
        String secret = activity.createLocalSecret("value");
        String[] parts = secret.split(":");
        // Eight zero bytes encode to a 12-character Base64 string, giving an IV that is too short
        // to be accepted.
        String shortIv = Base64.getEncoder().encodeToString(new byte[8]);
        // Three malformed inputs: a wrong version tag, no version tag (only two parts) and a short
        // IV. All three must fail with the same message.
        for (String bad : new String[]{"v2:" + parts[1] + ":" + parts[2], parts[1] + ":" + parts[2],
                "v1:" + shortIv + ":" + parts[2]}) {
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> activity.readLocalSecret(bad));
            assertEquals("Prote\u00e7\u00e3o local inv\u00e1lida.", refused.getMessage());
        }
        byte[] cipherText = Base64.getDecoder().decode(parts[2]);
        // Flipping the low bit of the first ciphertext byte keeps the format valid. The
        // authenticated cipher then rejects the data during decryption.
        cipherText[0] ^= 1;
        String altered = "v1:" + parts[1] + ":" + Base64.getEncoder().encodeToString(cipherText);
        // This failure comes through as the cipher's own AEADBadTagException, not as the
        // IllegalArgumentException used for malformed input.
        assertThrows(AEADBadTagException.class, () -> activity.readLocalSecret(altered));
    }

    @Test
    public void deviceKeyPairIsMadeOnceAndSigns() throws Exception {
        KeyPair pair = activity.getOrCreateKeyPair();
        // A second call returning the same public key shows the pair is stored under an alias and
        // reused, not regenerated.
        assertEquals(pair.getPublic(), activity.getOrCreateKeyPair().getPublic());

        byte[] data = "sinal".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        // The signature comes from the private key of a third call and is checked against the
        // first call's public key, so all calls must share one pair.
        signer.initSign(activity.getOrCreateKeyPair().getPrivate());
        signer.update(data);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(data);
        assertTrue(verifier.verify(signer.sign()));
    }

    @Test
    public void versionComesFromTheManifest() throws Exception {
        // versionCode must be a Long, not an Integer; Map.equals compares the boxed types too.
        assertEquals(Map.of("versionName", "1.0.0", "versionCode", 1L), activity.getAppVersionInfo());
    }

    @Test
    public void updateIsResolvedHashedAndInstalled() throws Exception {
        // The file must sit inside getUpdateDir for resolveUpdateFile and installApk to accept it.
        File apk = new File(activity.getUpdateDir(), "sinal.apk");
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));
        File resolved = activity.resolveUpdateFile(apk.getPath());
        // resolveUpdateFile returns the canonical form of the path it is given.
        assertEquals(apk.getCanonicalFile(), resolved);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("apk".getBytes(StandardCharsets.UTF_8))) {
            // sha256OfFile gives uppercase hex ("%02X"), unlike the lowercase digits of the device
            // id, so the expected string is built the same way.
            hex.append(String.format("%02X", b));
        }
        assertEquals(hex.toString(), MainActivity.sha256OfFile(resolved));

        activity.installApk(resolved);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The URI is the authority "<package>.fileprovider", then the configured root name
        // "updates", then the file name.
        Uri uri = Uri.parse("content://app.sinal.sinal_m3u.fileprovider/updates/sinal.apk");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The read grant lets the installer open the content URI; the same URI is also placed in
        // the ClipData.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, intent.getClipData().getItemAt(0).getUri());

        // This file sits in filesDir, outside every configured root, so the FileProvider lookup
        // fails and reports the canonical path.
        File outside = new File(activity.getFilesDir(), "other.apk");
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> activity.installApk(outside));
        assertEquals("Failed to find configured root that contains " + outside.getCanonicalPath(),
                refused.getMessage());
    }

    @Test
    public void resolveUpdateFileRefusesOtherPaths() throws Exception {
        File updates = activity.getUpdateDir();
        IllegalArgumentException blank = assertThrows(IllegalArgumentException.class,
                () -> activity.resolveUpdateFile(" "));
        assertEquals("Arquivo de atualiza\u00e7\u00e3o ausente.", blank.getMessage());
        // "updates2" shares the prefix "updates" with the real folder, so a plain string-prefix
        // test would wrongly accept files in it.
        File sibling = new File(updates.getParentFile(), "updates2");
        sibling.mkdirs();
        Files.write(new File(sibling, "x.apk").toPath(), new byte[]{1});
        // Three escapes must all raise SecurityException: a "../" climb into the sibling folder, a
        // direct path into it, and the update folder itself, which is not a file inside it.
        for (String path : new String[]{updates + "/../updates2/x.apk", sibling + "/x.apk", updates.getPath()}) {
            assertThrows(SecurityException.class, () -> activity.resolveUpdateFile(path));
        }
        // A path that lies inside the folder but names no file gets IllegalArgumentException
        // instead of SecurityException.
        IllegalArgumentException missing = assertThrows(IllegalArgumentException.class,
                () -> activity.resolveUpdateFile(updates + "/missing.apk"));
        assertEquals("Arquivo de atualiza\u00e7\u00e3o n\u00e3o encontrado.", missing.getMessage());
    }

    @Test
    public void installSettingsOpenForThisPackage() {
        activity.openInstallSettings();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        // The settings screen is opened for this app only, through a "package:" URI.
        assertEquals(Uri.parse("package:app.sinal.sinal_m3u"), intent.getData());
    }

    @Test
    public void diagnosticsReportDeviceFigures() {
        // The arguments are total blocks 100, free blocks 20 and available blocks 10; the shadow's
        // block size is 4096 bytes.
        ShadowStatFs.registerStats(activity.getFilesDir(), 100, 20, 10);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 3000L;
        memory.totalMem = 8000L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        Map diagnostics = activity.collectDiagnostics();
        // Free storage is expected as available blocks × block size, 10 × 4096 = 40960, not the 20
        // free blocks.
        assertEquals(10L * 4096, diagnostics.get("freeStorageBytes"));
        assertEquals(100L * 4096, diagnostics.get("totalStorageBytes"));
        assertEquals(3000L, diagnostics.get("availableMemoryBytes"));
        assertEquals(8000L, diagnostics.get("totalMemoryBytes"));
        // Robolectric reports no memory use for the process, so the test expects 0.
        assertEquals(0L, diagnostics.get("processMemoryBytes"));
    }
}
