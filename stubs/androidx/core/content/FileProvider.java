// Stand-in for androidx's FileProvider (androidx is not served here), with the shrunk members that
// MainActivity calls: c reads the provider's root folders, a drops a trailing "/".
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.bn;

public class FileProvider extends ContentProvider {
    // Reads the roots named by the provider's android.support.FILE_PROVIDER_PATHS meta-data.
    public static bn c(Context context, String authority, int resourceId) {
        PackageManager manager = context.getPackageManager();
        bn result = new bn(authority);
        try (XmlResourceParser parser = manager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                .loadXmlMetaData(manager, "android.support.FILE_PROVIDER_PATHS")) {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Only cache-path entries become roots in this stub; androidx's FileProvider also
                // reads files-path, external-path and the other root tags.
                if (event == XmlPullParser.START_TAG && "cache-path".equals(parser.getName())) {
                    String path = parser.getAttributeValue(null, "path");
                    File root = new File(context.getCacheDir(), path == null ? "" : path);
                    result.b.put(parser.getAttributeValue(null, "name"), root.getCanonicalFile());
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
        return result;
    }

    public static String a(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, while androidx's FileProvider gives a MIME type based on the
        // file extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
