/*
 * Provides native helpers for an Android activity that keeps the screen on while shown. It derives
 * a per-app device ID from a hash of ANDROID_ID, protects local strings with AES-GCM under an
 * AndroidKeyStore key, and keeps an EC signing key pair in the same keystore. It also installs APK
 * updates from a cache folder through a content URI, reports storage and memory figures, and
 * imports subtitle files picked by the user. The subtitle flow needs calls in a set order:
 * launchSubtitlePicker saves request keys and pendingCallback, then onActivityResult calls
 * importSubtitle, which turns the request into a pendingRecord that findPendingRecord and
 * deletePendingRecord later read or remove. The private preferences file and pendingCallback are
 * the state these calls share.
 */
package app.sinal.sinal_m3u;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.bn;
import unnamed.lc;
import unnamed.ox;

public final class MainActivity extends FlutterActivity {
    public static final int FLAG_NONE = 0;

    /**
     * Non-null only between a successful picker launch and its onActivityResult; while it is set,
     * launchSubtitlePicker refuses to open a second picker.
     */
    public MethodChannel.Result pendingCallback;
    public final String deviceIdentityChannel = "app.sinal/device_identity";
    public final String appUpdateChannel = "app.sinal/app_update";
    public final String deviceDiagnosticsChannel = "app.sinal/device_diagnostics";
    public final String subtitlePickerChannel = "app.sinal/android_external_subtitle_picker";
    /**
     * Alias of the EC key pair in AndroidKeyStore; a different alias makes getOrCreateKeyPair
     * generate and use a new pair.
     */
    public final String deviceKeyAlias = "sinal_device_key_v1";
    /**
     * Alias of the AES key; changing it makes strings from createLocalSecret fail to decrypt,
     * because readLocalSecret would use a freshly generated key.
     */
    public final String localSecretKeyAlias = "sinal_local_secret_key_v1";
    /**
     * onActivityResult handles only this request code and passes every other code to the
     * superclass.
     */
    public final int subtitlePickerRequestCode = 16473;
    public final String subtitlePickerPrefsName = "sinal_external_subtitle_picker";

    /**
     * Accepts only "external_subtitle:" followed by exactly 64 lowercase hex characters, after
     * passing the value through StringsKt.trim; a null input becomes "" and so fails the pattern,
     * and a failure returns null after Intrinsics.throwIllegalArgument.
     */
    public static String sanitizeSubtitleId(String value) {
        String trimmed = value != null ? StringsKt.trim(value).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (Pattern.compile("^external_subtitle:[0-9a-f]{64}$").matcher(trimmed).matches()) {
            return trimmed;
        }
        Intrinsics.throwIllegalArgument("Identifica\u00e7\u00e3o de conte\u00fado inv\u00e1lida.");
        return null;
    }

    /**
     * Same check as sanitizeSubtitleId, but the value must be bare 64-character lowercase hex with
     * no prefix.
     */
    public static String sanitizeStorageKey(String value) {
        String trimmed = value != null ? StringsKt.trim(value).toString() : null;
        if (trimmed == null) {
            trimmed = "";
        }
        if (Pattern.compile("^[0-9a-f]{64}$").matcher(trimmed).matches()) {
            return trimmed;
        }
        Intrinsics.throwIllegalArgument("Identifica\u00e7\u00e3o de armazenamento inv\u00e1lida.");
        return null;
    }

    // Map handed back to Dart for a stored subtitle record.
    public static Map toRecordMap(JSONObject record) throws JSONException {
        // getString throws JSONException when a key is missing, so an incomplete record fails
        // rather than yielding a partial map; storageKey and createdAt are never included in the
        // result.
        return MapsKt.mapOf(new Pair[]{
                new Pair("id", record.getString("id")),
                new Pair("settingKey", record.getString("settingKey")),
                new Pair("path", record.getString("path")),
                new Pair("fileName", record.getString("fileName"))
        });
    }

    // Upper-case hex SHA-256 of the file contents.
    public static String sha256OfFile(File file) throws IOException, NoSuchAlgorithmException {
        // Reads the file in 8 KB chunks so that the whole file is never held in memory.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02X pads each byte to two digits, e.g. 0x0A gives "0A", so the 32-byte digest
            // always yields 64 characters.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag holds only while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Hashes "sinal-v1|<package>|<ANDROID_ID>" with SHA-256 and keeps the first 8 bytes, so the
     * same app on the same device gives the same ID each time; changing the prefix or the package
     * name changes every ID.
     */
    public final String getAppDeviceId() throws NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without ANDROID_ID no ID can be derived, so the method returns null after
        // Intrinsics.throwIllegalState.
        if (androidId == null) {
            Intrinsics.throwIllegalState("ANDROID_ID indispon\u00edvel.");
            return null;
        }
        String seed = "sinal-v1|" + getPackageName() + "|" + androidId;
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));

        // First 8 bytes of the digest, as hex, in groups of 4 characters.
        List<Byte> head = new ArrayList<>(8);
        for (int index = 0; index < bytes.length && index < 8; index++) {
            head.add(bytes[index]);
        }
        String hex = CollectionsKt.joinToString(head, "", "", "", -1, "...", new lc(1));
        int length = hex.length();
        // Capacity is the length divided by 4, rounded up: a length of 16 gives 4 and a length of
        // 18 gives 5.
        List<String> groups = new ArrayList<>(length / 4 + (length % 4 == 0 ? 0 : 1));
        for (int start = 0; start < length; start += 4) {
            // Math.min keeps the last chunk in bounds; a 16-character string becomes four groups
            // joined by "-", e.g. "abcd-ef01-2345-6789".
            groups.add(hex.substring(start, Math.min(start + 4, length)));
        }
        return CollectionsKt.joinToString(groups, "-", "", "", -1, "...", null);
    }

    /**
     * The keystore key demands randomized encryption, so the cipher picks a fresh IV itself and
     * encrypting the same value twice gives different outputs; readLocalSecret is the only reverse
     * of this method.
     */
    public final String createLocalSecret(String value) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // The result has the form "v1:<IV>:<ciphertext with GCM tag>"; the Base64 alphabet has no
        // ':', so splitting on colons later gives the parts back unambiguously, and NO_WRAP keeps
        // it on one line.
        String[] parts = new String[]{
                "v1",
                Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
                Base64.encodeToString(encrypted, Base64.NO_WRAP)
        };
        return CollectionsKt.joinToString(ArraysKt.asList(parts), ":", "", "", -1, "...", null);
    }

    public final String readLocalSecret(String value) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Format: "v1:<iv>:<ciphertext>"
        List<String> parts = StringsKt.split(value, new String[]{":"}, false, 3);
        // A missing "v1" prefix or the wrong part count is rejected before any decoding.
        if (parts.size() != 3 || !Intrinsics.areEqual(parts.get(0), "v1")) {
            Intrinsics.throwIllegalArgument("Prote\u00e7\u00e3o local inv\u00e1lida.");
            return null;
        }
        byte[] iv = Base64.decode(parts.get(1), Base64.NO_WRAP);
        byte[] bytes = Base64.decode(parts.get(2), Base64.NO_WRAP);
        // Only a 12-byte IV is accepted, so a truncated or padded IV stops here before the cipher
        // is set up.
        if (iv.length != 12) {
            Intrinsics.throwIllegalArgument("Prote\u00e7\u00e3o local inv\u00e1lida.");
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the one used when encrypting; if the ciphertext was
        // altered or the key replaced, doFinal throws AEADBadTagException, a subclass of
        // BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    public final KeyPair getOrCreateKeyPair() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with null parameters, before any alias can be queried.
        keyStore.load(null);

        if (keyStore.containsAlias(deviceKeyAlias)) {
            // Returns a keystore handle to the private key together with the public key from the
            // alias certificate; the private key material stays inside the keystore.
            Key key = keyStore.getKey(deviceKeyAlias, null);
            PrivateKey privateKey = (PrivateKey) key;
            PublicKey publicKey = keyStore.getCertificate(deviceKeyAlias).getPublicKey();
            return new KeyPair(publicKey, privateKey);
        }

        // On first use this creates a P-256 key that can only sign and verify with SHA-256; no
        // user authentication is set, so it works without an unlock prompt.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(
                new KeyGenParameterSpec.Builder(
                        deviceKeyAlias,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setUserAuthenticationRequired(false)
                        .build());
        return generator.generateKeyPair();
    }

    /**
     * Same lookup-or-create pattern as getOrCreateKeyPair, used for both encryption and
     * decryption; the key is tied to GCM without padding, which createLocalSecret and
     * readLocalSecret match.
     */
    public final SecretKey getOrCreateSecretKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(localSecretKeyAlias)) {
            return (SecretKey) keyStore.getKey(localSecretKeyAlias, null);
        }

        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(
                new KeyGenParameterSpec.Builder(
                        localSecretKeyAlias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(false)
                        .build());
        return generator.generateKey();
    }

    public final File getUpdateDir() {
        File temp = new File(getCacheDir(), "updates");
        // The folder is created on demand under the cache directory; if it cannot be created the
        // method returns null after Intrinsics.throwIllegalState.
        if (!temp.exists() && !temp.mkdirs()) {
            Intrinsics.throwIllegalState("N\u00e3o foi poss\u00edvel preparar a atualiza\u00e7\u00e3o.");
            return null;
        }
        return temp;
    }

    /**
     * Accepts a path only if it is a regular file strictly inside the update folder. Both paths
     * are made canonical first, which resolves ".." and symlinks, so "updates/../x.apk" is
     * rejected. A blank value goes to Intrinsics.throwIllegalArgument, a path outside the folder
     * throws SecurityException, and a path that is not a file goes to
     * Intrinsics.throwIllegalArgument.
     */
    public final File resolveUpdateFile(String value) throws IOException {
        if (value == null || StringsKt.isBlank(value)) {
            Intrinsics.throwIllegalArgument("Arquivo de atualiza\u00e7\u00e3o ausente.");
            return null;
        }
        File temp = getUpdateDir().getCanonicalFile();
        File probe = new File(value).getCanonicalFile();
        // Appending the separator stops a sibling such as "updates2" from matching, and stops the
        // folder itself from being accepted.
        if (!probe.getPath().startsWith(temp.getPath() + File.separator)) {
            throw new SecurityException("Arquivo fora da \u00e1rea permitida.");
        }
        if (!probe.isFile()) {
            Intrinsics.throwIllegalArgument("Arquivo de atualiza\u00e7\u00e3o n\u00e3o encontrado.");
            return null;
        }
        return probe;
    }

    public final Map getAppVersionInfo() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), FLAG_NONE);

        // getLongVersionCode exists only from API 28; older releases use the int versionCode
        // widened to long.
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
        String versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;

        return MapsKt.mapOf(new Pair[]{
                new Pair("versionName", versionName),
                new Pair("versionCode", code)
        });
    }

    /**
     * Builds the content URI by hand, in the way FileProvider does. Among the provider's root
     * directories it takes the deepest one that contains the file, strips that root from the path,
     * and prefixes the root's name. It then opens the system installer with a read grant, or
     * reports through Intrinsics.throwIllegalState when no installer exists.
     */
    public final void installApk(File file) {
        bn provider = FileProvider.c(this, getPackageName() + ".fileprovider", 0);
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            ox.h(file, "Failed to resolve canonical path for ");
            return;
        }

        // Pick the most specific configured root containing the file.
        Map.Entry mostSpecific = null;
        for (Map.Entry root : (Set<Map.Entry>) provider.b.entrySet()) {
            String rootPath = ((File) root.getValue()).getPath();
            // Both paths go through FileProvider.a and "/" is appended, so root "/a/b" never
            // matches "/a/bc". With roots "/cache" and "/cache/updates", the file
            // "/cache/updates/x.apk" picks the longer root.
            if (FileProvider.a(canonicalPath).startsWith(FileProvider.a(rootPath).concat("/"))
                    && (mostSpecific == null
                    || rootPath.length() > ((File) mostSpecific.getValue()).getPath().length())) {
                mostSpecific = root;
            }
        }
        if (mostSpecific == null) {
            Intrinsics.throwIllegalArgument(
                    Intrinsics.stringPlus("Failed to find configured root that contains ", canonicalPath));
            return;
        }

        String rootPath = ((File) mostSpecific.getValue()).getPath();
        // Removes the root plus its separator: root "/data/c" and file "/data/c/u/a.apk" give
        // "u/a.apk"; if the root already ends with "/", only its length is removed.
        String relative = rootPath.endsWith("/")
                ? canonicalPath.substring(rootPath.length())
                : canonicalPath.substring(rootPath.length() + 1);
        // The root name is encoded as a whole, while the relative part keeps its "/" so that
        // folders stay separate path segments.
        String encodedPath = Uri.encode((String) mostSpecific.getKey()) + "/" + Uri.encode(relative, "/");
        Uri uri = new Uri.Builder().scheme("content").authority(provider.a).encodedPath(encodedPath).build();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant covers URIs in ClipData as well as the data URI, so the installer can
        // open the file.
        intent.setClipData(ClipData.newRawUri("Atualiza\u00e7\u00e3o do Sinal", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intrinsics.throwIllegalState("O instalador do Android n\u00e3o est\u00e1 dispon\u00edvel neste aparelho.");
        }
    }

    /**
     * From API 26 it opens the per-app screen for installing unknown apps; older releases use the
     * security settings screen. If that screen is missing, it falls back to the general settings
     * page.
     */
    public final void openInstallSettings() {
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))
                : new Intent(Settings.ACTION_SECURITY_SETTINGS);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    public final Map collectDiagnostics() {
        // Storage figures are for the volume that holds the app's files directory.
        StatFs stat = new StatFs(getFilesDir().getAbsolutePath());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
        return MapsKt.mapOf(new Pair[]{
                new Pair("freeStorageBytes", stat.getAvailableBytes()),
                new Pair("totalStorageBytes", stat.getTotalBytes()),
                new Pair("availableMemoryBytes", memory.availMem),
                new Pair("totalMemoryBytes", memory.totalMem),
                new Pair("processMemoryBytes", Debug.getPss() * 1024L)
        });
    }

    /**
     * Only one picker may be open at a time. The earlier pendingRecord and its file are removed
     * first, and the raw request keys are saved to disk; they are checked later in importSubtitle.
     */
    public final void launchSubtitlePicker(String settingKey, String storageKey, MethodChannel.Result callback) {
        if (pendingCallback != null) {
            Intrinsics.throwIllegalState("O seletor de legendas j\u00e1 est\u00e1 aberto.");
            return;
        }
        deletePendingRecord();
        // commit writes synchronously, so the keys are on disk before the picker opens;
        // importSubtitle reads them back from preferences, not from memory.
        boolean saved = getPreferences()
                .edit()
                .putString("requestSettingKey", settingKey)
                .putString("requestStorageKey", storageKey)
                .commit();

        if (!saved) {
            Intrinsics.throwIllegalState("N\u00e3o foi poss\u00edvel preparar a importa\u00e7\u00e3o da legenda.");
            return;
        }
        // The callback is set only after the save succeeds, so a failed save never leaves the
        // picker blocked.
        pendingCallback = callback;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/*");
        intent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                new String[]{
                        "application/x-subrip",
                        "application/octet-stream",
                        "text/plain",
                        "text/srt",
                        "text/vtt"
                });
        try {
            startActivityForResult(intent, subtitlePickerRequestCode);
        } catch (ActivityNotFoundException e) {
            // Undoes both the callback and the saved request so that a later launch can proceed.
            pendingCallback = null;
            clearPendingRequest();
            Intrinsics.throwIllegalState(
                    "O seletor de arquivos do Android n\u00e3o est\u00e1 dispon\u00edvel neste aparelho.");
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != subtitlePickerRequestCode) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // The callback is cleared before any work, so a failed import never leaves the picker
        // blocked. If the activity is recreated, this field is null, but the import still runs and
        // its record can be found through findPendingRecord.
        MethodChannel.Result callback = pendingCallback;
        pendingCallback = null;

        // A cancelled pick or missing data reports null and drops the request keys; on success
        // importSubtitle has already removed them.
        if (resultCode != RESULT_OK || intent == null || intent.getData() == null) {
            clearPendingRequest();
            if (callback != null) {
                callback.success(null);
            }
            return;
        }

        try {
            Map imported = importSubtitle(intent.getData());
            if (callback != null) {
                callback.success(imported);
            }
        } catch (Exception e) {
            // Any failure reaches the callback as EXTERNAL_SUBTITLE_PICKER_ERROR with the
            // exception message, or a generic message when the exception has none.
            clearPendingRequest();
            if (callback != null) {
                String message = e.getMessage();
                callback.error("EXTERNAL_SUBTITLE_PICKER_ERROR",
                        message == null ? "N\u00e3o foi poss\u00edvel importar a legenda." : message, null);
            }
        }
    }

    /**
     * Copies the picked document into the import folder under a random name, limited to 5 MB and
     * rejected if empty. It then replaces the request keys with a JSON pendingRecord in a single
     * commit and returns the public fields. On any failure it deletes the partial copy and
     * rethrows the exception.
     */
    public final Map importSubtitle(Uri uri) throws IOException, JSONException {
        SharedPreferences values = getPreferences();
        String settingKey = sanitizeSubtitleId(values.getString("requestSettingKey", null));
        String storageKey = sanitizeStorageKey(values.getString("requestStorageKey", null));

        String displayName = null;
        try (Cursor cursor = getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    displayName = name != null ? StringsKt.trim(name).toString() : null;
                }
            }
        }
        // A missing or empty display name falls back to "legenda".
        if (displayName == null || displayName.length() == 0) {
            displayName = "legenda";
        }

        String type = getContentResolver().getType(uri);
        String mime = type != null ? type.toLowerCase(Locale.ROOT) : "";
        String lowerName = displayName.toLowerCase(Locale.ROOT);

        // The file name takes priority over the MIME type: "Film.SRT" is lowercased and gives srt,
        // and "a.vtt" gives vtt whatever its MIME type; MIME is checked only when the name does
        // not decide.
        String extension;
        if (lowerName.endsWith(".srt")) {
            extension = "srt";
        } else if (lowerName.endsWith(".vtt") || StringsKt.contains(mime, "vtt", false)) {
            extension = "vtt";
        } else if (StringsKt.contains(mime, "subrip", false) || StringsKt.contains(mime, "srt", false)) {
            extension = "srt";
        } else {
            Intrinsics.throwIllegalArgument("Escolha uma legenda SRT ou WebVTT.");
            return null;
        }
        // The user's display name is kept only if it already ends with the chosen extension, so
        // "notes.txt" with a VTT MIME type becomes "legenda.vtt". It is stored only as fileName
        // and is never used as a path.
        String safeName = lowerName.endsWith("." + extension) ? displayName : "legenda." + extension;

        // The UUID serves as both the record id and the file name, so imports never overwrite one
        // another.
        String token = UUID.randomUUID().toString();
        File destination = new File(getSubtitleImportDir(), token + "." + extension);

        try {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) {
                    throw new IllegalArgumentException("N\u00e3o foi poss\u00edvel abrir a legenda selecionada.");
                }
                try (FileOutputStream output = new FileOutputStream(destination)) {
                    long total = 0L;
                    byte[] buffer = new byte[8192];

                    while (true) {
                        int read = input.read(buffer);
                        if (read < 0) {
                            break;
                        }

                        total += read;
                        // The check runs before the write, so at most 5,242,880 bytes reach disk;
                        // a file of exactly that size passes and one byte more fails.
                        if (total > 5 * 1024 * 1024) {
                            throw new IllegalArgumentException("A legenda ultrapassa o limite de 5 MB.");
                        }
                        output.write(buffer, 0, read);
                    }

                    output.flush();

                    // An empty copy still exists at this point; the outer catch deletes it.
                    if (total == 0L) {
                        throw new IllegalArgumentException("O arquivo de legenda est\u00e1 vazio.");
                    }
                }
            }

            JSONObject record = new JSONObject()
                    .put("id", token)
                    .put("settingKey", settingKey)
                    .put("storageKey", storageKey)
                    .put("path", destination.getAbsolutePath())
                    .put("fileName", safeName)
                    .put("createdAt", System.currentTimeMillis());

            // A single commit stores the record and removes the request, so a finished import is
            // never redone; only one pendingRecord is kept.
            if (!values
                    .edit()
                    .putString("pendingRecord", record.toString())
                    .remove("requestSettingKey")
                    .remove("requestStorageKey")
                    .commit()) {
                throw new IllegalStateException("N\u00e3o foi poss\u00edvel concluir a importa\u00e7\u00e3o da legenda.");
            }

            return toRecordMap(record);
        } catch (Exception e) {
            // Runs for every failure, including a failed commit, so no orphan file is left behind;
            // the exception then goes on to onActivityResult.
            destination.delete();
            throw e;
        }
    }

    /**
     * Returns the record only if it is less than 24 hours old, belongs to settingKey, and its file
     * still exists. Expired records, records without a valid createdAt, records whose file is
     * gone, and unreadable JSON are all deleted. A valid record for another settingKey is kept,
     * and null is returned.
     */
    public final Map findPendingRecord(String settingKey) {
        String raw = getPreferences().getString("pendingRecord", null);
        try {
            if (raw != null) {
                JSONObject record = new JSONObject(raw);
                long created = record.optLong("createdAt", 0L);
                // 24 hours is 86,400,000 ms: a record from 25 hours ago differs by 90,000,000 and
                // counts as expired; createdAt at or below zero always counts as expired.
                boolean expired = created <= 0L || System.currentTimeMillis() - created > 24 * 60 * 60 * 1000L;
                String path = record.optString("path");

                if (!expired && Intrinsics.areEqual(record.optString("settingKey"), settingKey) && new File(path).isFile()) {
                    return toRecordMap(record);
                }
                if (expired || !new File(path).isFile()) {
                    deletePendingRecord();
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            deletePendingRecord();
            return null;
        }
    }

    /**
     * The recorded file is deleted only if its canonical path lies inside the import folder, so a
     * record path elsewhere never deletes outside it. The key is then removed through apply even
     * when reading the record failed.
     */
    public final void deletePendingRecord() {
        SharedPreferences values = getPreferences();
        String raw = values.getString("pendingRecord", null);
        if (raw != null) {
            try {
                String path = new JSONObject(raw).optString("path");
                File canonical = getSubtitleImportDir().getCanonicalFile();
                File file = new File(path).getCanonicalFile();

                if (file.getPath().startsWith(canonical.getPath() + File.separator)) {
                    file.delete();
                }
            } catch (Exception e) {
                // Cleanup failures are ignored.
            }
        }
        values.edit().remove("pendingRecord").apply();
    }

    /**
     * Removes only the request keys, and does so asynchronously; any pendingRecord and its file
     * are left in place.
     */
    public final void clearPendingRequest() {
        getPreferences()
                .edit()
                .remove("requestSettingKey")
                .remove("requestStorageKey")
                .apply();
    }

    public final File getSubtitleImportDir() {
        // The import folder lives under the cache directory and is created on demand; if it cannot
        // be created the method returns null after Intrinsics.throwIllegalState.
        File temp = new File(getCacheDir(), "external_subtitle_imports");
        if (!temp.exists() && !temp.mkdirs()) {
            Intrinsics.throwIllegalState("N\u00e3o foi poss\u00edvel preparar a importa\u00e7\u00e3o da legenda.");
            return null;
        }
        return temp;
    }

    public final SharedPreferences getPreferences() {
        // One private preferences file holds both the request keys and pendingRecord for the
        // subtitle flow.
        return getSharedPreferences(subtitlePickerPrefsName, Context.MODE_PRIVATE);
    }
}
