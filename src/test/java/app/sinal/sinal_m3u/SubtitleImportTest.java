/*
 * Drives MainActivity's subtitle import end to end under Robolectric. A test content provider
 * serves one picked document, pick() launches the picker, hands back a result and returns the
 * recorded MethodChannel reply. Successful imports give a record map with id, settingKey, fileName
 * and path, and place the file in the cache folder external_subtitle_imports. The remaining tests
 * cover the one-picker-at-a-time rule, refused inputs that must leave no file behind, and the
 * pending record kept in preferences, which is dropped when it is stale or its file is gone.
 */
package app.sinal.sinal_m3u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SubtitleImportTest {
    /**
     * The prefix is followed by 64 lowercase hex digits. importRefusals shows that
     * "external_subtitle:AB" is refused.
     */
    static final String SETTING_KEY = "external_subtitle:" + "ab".repeat(32);
    /**
     * 64 hex digits; the two-character "cd" is refused as a storage id.
     */
    static final String STORAGE_KEY = "cd".repeat(32);
    /**
     * The authority must match the one the provider is registered under in start().
     */
    static final Uri DOCUMENT = Uri.parse("content://app.sinal.test.documents/picked");

    // Stands for the system's document provider: one picked document with its name, type and bytes.
    public static class DocumentProvider extends ContentProvider {
        /**
         * These are static because Robolectric makes the provider instance; pick() sets them
         * before each import.
         */
        static String name;
        static String type;
        static byte[] bytes;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The projection is ignored: every query returns one row whose only column is the
            // display name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{name});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return type;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each open writes a new "picked…" temp file in the cache folder itself. Only
                // external_subtitle_imports is counted by importRefusals, so these files do not
                // affect that count.
                File file = File.createTempFile("picked", null, getContext().getCacheDir());
                Files.write(file.toPath(), bytes);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so the write failure is rethrown
                // as one with the same message.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        /**
         * The import only reads, so the write operations just return null or 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // The reply that the Flutter engine would hand in, recording what it gets.
    static class Reply implements MethodChannel.Result {
        /**
         * Both success and error set this flag, so pick() can assert that the activity answered
         * either way. result stays null after an error.
         */
        boolean answered;
        Object result;
        String code;
        String message;

        @Override
        public void success(Object result) {
            answered = true;
            this.result = result;
        }

        @Override
        public void error(String code, String message, Object details) {
            answered = true;
            this.code = code;
            this.message = message;
        }
    }

    private MainActivity activity;

    @Before
    public void start() {
        // The provider must be registered before the activity is built, so that resolving DOCUMENT
        // reaches it.
        Robolectric.setupContentProvider(DocumentProvider.class, DOCUMENT.getAuthority());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Reply pick(String settingKey, String storageKey, String name, String type, byte[] bytes,
            int resultCode) {
        DocumentProvider.name = name;
        DocumentProvider.type = type;
        DocumentProvider.bytes = bytes;
        Reply reply = new Reply();
        // Launching also stores the reply until the picker result arrives.
        activity.launchSubtitlePicker(settingKey, storageKey, reply);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The picker must use request code 16473, the code the activity matches its result
        // against.
        assertEquals(16473, started.requestCode);
        // The data always carries DOCUMENT, even for RESULT_CANCELED, so a cancel case still hands
        // back a URI. receiveResult delivers the result at once, so the reply is set by the next
        // line.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().setData(DOCUMENT));
        assertTrue(reply.answered);
        return reply;
    }

    private File importDir() {
        // The folder under the cache directory where imported subtitles are copied.
        return new File(activity.getCacheDir(), "external_subtitle_imports");
    }

    @Test
    public void pickerImportsSubtitle() throws Exception {
        activity.launchSubtitlePicker(SETTING_KEY, STORAGE_KEY, new Reply());
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_OPENABLE));
        // Five MIME types are offered to the picker.
        assertEquals(5, intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        // While a picker is still waiting for its result, a second launch throws.
        IllegalStateException open = assertThrows(IllegalStateException.class,
                () -> activity.launchSubtitlePicker(SETTING_KEY, STORAGE_KEY, new Reply()));
        assertEquals("O seletor de legendas j\u00e1 est\u00e1 aberto.", open.getMessage());
        // Cancelling clears the waiting picker, so the pick() calls that follow can launch again.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);

        byte[] bytes = "1\n00:00:01,000 --> 00:00:02,000\nOl\u00e1\n".getBytes(StandardCharsets.UTF_8);
        // "Film.SRT" is accepted with a generic MIME type, so the extension is matched regardless
        // of case. The stored copy is named "<id>.srt", not after the original file.
        Map record = (Map) pick(SETTING_KEY, STORAGE_KEY, "Film.SRT", "application/octet-stream", bytes,
                Activity.RESULT_OK).result;
        assertEquals(Map.of("id", record.get("id"), "settingKey", SETTING_KEY, "fileName", "Film.SRT",
                "path", new File(importDir(), record.get("id") + ".srt").getAbsolutePath()), record);
        assertArrayEquals(bytes, Files.readAllBytes(new File((String) record.get("path")).toPath()));

        // Here the MIME type text/vtt wins over a ".txt" name. The display name becomes
        // "legenda.vtt" and the copy gets ".vtt"; compare "a.txt" with text/plain, which
        // importRefusals expects to be refused.
        Map vtt = (Map) pick(SETTING_KEY, STORAGE_KEY, "notes.txt", "text/vtt", bytes, Activity.RESULT_OK).result;
        assertEquals("legenda.vtt", vtt.get("fileName"));
        assertTrue(((String) vtt.get("path")).endsWith(".vtt"));
    }

    @Test
    public void pendingRecordIsFoundAndDeleted() {
        Map record = (Map) pick(SETTING_KEY, STORAGE_KEY, "a.vtt", "text/vtt", new byte[]{'W'},
                Activity.RESULT_OK).result;
        // The record is only returned for the setting key it was imported under.
        assertNull(activity.findPendingRecord("external_subtitle:" + "ef".repeat(32)));
        assertEquals(record, activity.findPendingRecord(SETTING_KEY));

        // Deleting removes both the record and its copied file.
        activity.deletePendingRecord();
        assertNull(activity.findPendingRecord(SETTING_KEY));
        assertFalse(new File((String) record.get("path")).exists());
    }

    @Test
    public void importRefusals() {
        Reply cancelled = pick(SETTING_KEY, STORAGE_KEY, "a.srt", "text/plain", new byte[]{'1'},
                Activity.RESULT_CANCELED);
        assertNull(cancelled.result);

        // 5 × 1024 × 1024 + 1 = 5242881 bytes, one byte over the 5 MB limit.
        byte[] tooLarge = new byte[5 * 1024 * 1024 + 1];
        Object[][] cases = {
                {SETTING_KEY, STORAGE_KEY, "a.srt", new byte[0], "O arquivo de legenda est\u00e1 vazio."},
                {SETTING_KEY, STORAGE_KEY, "a.srt", tooLarge, "A legenda ultrapassa o limite de 5 MB."},
                {SETTING_KEY, STORAGE_KEY, "a.txt", new byte[]{'1'}, "Escolha uma legenda SRT ou WebVTT."},
                {"external_subtitle:AB", STORAGE_KEY, "a.srt", new byte[]{'1'},
                        "Identifica\u00e7\u00e3o de conte\u00fado inv\u00e1lida."},
                {SETTING_KEY, "cd", "a.srt", new byte[]{'1'},
                        "Identifica\u00e7\u00e3o de armazenamento inv\u00e1lida."},
        };
        // Every case sends "text/plain", so whether it is accepted depends only on the name, the
        // size and the two keys.
        for (Object[] c : cases) {
            Reply reply = pick((String) c[0], (String) c[1], (String) c[2], "text/plain", (byte[]) c[3],
                    Activity.RESULT_OK);
            assertEquals("EXTERNAL_SUBTITLE_PICKER_ERROR", reply.code);
            assertEquals(c[4], reply.message);
            // The import folder must be empty after each refusal, so no partial copy, not even of
            // the 5 MB file, is left behind.
            assertEquals(0, importDir().list().length);
        }
    }

    @Test
    public void stalePendingRecordsAreDropped() throws Exception {
        Map record = (Map) pick(SETTING_KEY, STORAGE_KEY, "a.srt", "text/plain", new byte[]{'1'},
                Activity.RESULT_OK).result;
        // The pending record is JSON stored under "pendingRecord" in the activity's preferences,
        // with a createdAt time in milliseconds.
        JSONObject stored = new JSONObject(activity.getPreferences().getString("pendingRecord", null));
        // createdAt is moved 25 hours back (90,000,000 ms), which must count as stale.
        stored.put("createdAt", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        // commit() writes synchronously, so the lookup below sees the changed time.
        activity.getPreferences().edit().putString("pendingRecord", stored.toString()).commit();
        assertNull(activity.findPendingRecord(SETTING_KEY));
        // A stale lookup removes the stored record and its file, not just skips them.
        assertNull(activity.getPreferences().getString("pendingRecord", null));
        assertFalse(new File((String) record.get("path")).exists());

        record = (Map) pick(SETTING_KEY, STORAGE_KEY, "a.srt", "text/plain", new byte[]{'1'},
                Activity.RESULT_OK).result;
        // A record whose file has vanished is treated like a stale one and removed as well.
        new File((String) record.get("path")).delete();
        assertNull(activity.findPendingRecord(SETTING_KEY));
        assertNull(activity.getPreferences().getString("pendingRecord", null));
    }
}
