/*
 * Packs the game's status, ini and log files plus a logcat dump into a timestamped zip in the
 * cache folder. On Android 10 and later it also tries to copy that zip into Downloads. It then
 * shares the zip through a chooser, either by the Download Uri or by a Uri under its own read-only
 * provider. run fills a Result, and shareIntent turns a successful Result into the Intent. The
 * provider half maps that Uri's last segment back to the cache file. It accepts only names shaped
 * like the ones run creates, so run must have written the zip before a receiving app opens it.
 */
package local.latale.client;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game folder, the exported log zip, and the provider that lets other apps read that zip
 * when it is shared.
 */
public class LogExport extends ContentProvider {
    /**
     * shareIntent builds its fallback Uris under this authority, so this provider must answer
     * under it for those Uris to resolve.
     */
    static final String AUTHORITY = "local.latale.client.logs";

    /** What run produced: an error message, or the zip's name and, if copied, its Download Uri. */
    static final class Result {
        /**
         * Non-null only on failure. After a packing failure, name is already set even though the
         * zip was deleted.
         */
        String error;
        /**
         * Stays null below Android 10 and whenever the Download copy fails; shareIntent then falls
         * back to the provider Uri.
         */
        Uri savedUri;
        /**
         * Also the cache file's name and the provider Uri's last path segment, which zip() checks
         * against the same prefix and suffix.
         */
        String name;
    }

    /** The folder the game and the launcher share; the internal files folder when there is no external one. */
    static File gameDir(Context ctx) {
        // getExternalFilesDir returns null when shared storage is unavailable, hence the fallback
        // to internal storage.
        File d = ctx.getExternalFilesDir(null);
        return d != null ? d : ctx.getFilesDir();
    }

    /** Packs logcat, the status file, both ini files and every *.log of the game folder into one zip. */
    static Result run(Context ctx) {
        Result r = new Result();
        File dir = gameDir(ctx);
        List<File> files = new ArrayList<>();
        // These fixed names are added whether or not they exist, and they end up in the zip in
        // this order, after logcat.txt.
        for (String n : new String[] { "latale_status.txt", "latale_android.ini", "touch.ini" }) {
            files.add(new File(dir, n));
        }
        // listFiles gives null if the folder cannot be listed; then only the fixed names are
        // considered.
        File[] logs = dir.listFiles((d, n) -> n.endsWith(".log"));
        if (logs != null) {
            for (File f : logs) {
                files.add(f);
            }
        }
        // Drops fixed names that do not exist and any directory whose name ends in .log, so no
        // entry is made for them.
        files.removeIf(f -> !f.isFile());
        Process logcat = null;
        try {
            // 游戏的 SDL 日志在 logcat 里；没有 logcat（不在手机上）就跳过
            logcat = new ProcessBuilder("logcat", "-d").redirectErrorStream(true).start();
        } catch (IOException ignored) { }
        // logcat counts once its process has started, even if its output turns out empty. The
        // error is reported only when no file exists and logcat could not be started.
        if (files.isEmpty() && logcat == null) {
            r.error = "没有找到日志（游戏可能还没有运行过）。";
            return r;
        }
        // Locale.ROOT keeps the digits ASCII on every device locale. Two exports in the same
        // second get the same name, and the later one overwrites the cache file.
        r.name = "latale_log_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT)
                .format(new Date()) + ".zip";
        File zip = new File(ctx.getCacheDir(), r.name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (logcat != null) {
                // logcat -d dumps the buffer and exits, so copy reaches end of stream instead of
                // blocking.
                out.putNextEntry(new ZipEntry("logcat.txt"));
                copy(logcat.getInputStream(), out);
            }
            for (File f : files) {
                // Entries use bare names from one folder, so they never collide with each other.
                out.putNextEntry(new ZipEntry(f.getName()));
                // If a file vanishes between the isFile check and this open, the
                // FileNotFoundException aborts the whole zip.
                copy(new FileInputStream(f), out);
            }
        } catch (IOException e) {
            // The try-with-resources has already closed the stream here, so the partial zip can be
            // deleted and the provider never serves it.
            zip.delete();
            r.error = "日志打包失败：" + e.getMessage();
            return r;
        }
        // MediaStore.Downloads exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 再复制一份到“下载”文件夹；失败了也还能分享缓存里的那份
            ContentResolver cr = ctx.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, r.name);
            v.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
            Uri uri = null;
            try {
                // If insert returns null, openOutputStream throws and the catch below runs with
                // uri still null, so nothing is deleted.
                uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                try (OutputStream out = cr.openOutputStream(uri)) {
                    copy(new FileInputStream(zip), out);
                }
                // Set only after the output stream has closed without error.
                r.savedUri = uri;
            } catch (Exception e) {
                if (uri != null) {
                    // Removes the half-written Download entry; the cache zip stays and is shared
                    // instead.
                    cr.delete(uri, null, null);
                }
            }
        }
        return r;
    }

    /** Copies in to out and closes in. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // out stays open so that run can keep writing further zip entries to it.
        try (InputStream i = in) {
            byte[] buf = new byte[8192];
            int n;
            // read returns 0 only for an empty buffer, so with 8192 bytes the loop ends only at
            // end of stream (-1).
            while ((n = i.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /** ACTION_SEND of the zip in a chooser, with read permission for the receiving app. */
    static Intent shareIntent(Result r) {
        Uri uri = r.savedUri != null ? r.savedUri
                : new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(r.name).build();
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(send, "分享日志");
    }

    // ------------------------------------------------------------------
    //  Provider：只读地提供缓存目录里的 latale_log_*.zip
    // ------------------------------------------------------------------

    private File zip(Uri uri) throws FileNotFoundException {
        // The last segment is decoded, so an encoded separator such as ..%2Fx arrives as ../x and
        // is refused by the "/" test. The prefix and suffix limit the lookup to names run
        // produces.
        String n = uri.getLastPathSegment();
        if (n == null || n.contains("/") || !n.startsWith("latale_log_") || !n.endsWith(".zip")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File f = new File(getContext().getCacheDir(), n);
        // Also refuses directories and zips that run deleted after a packing failure.
        if (!f.isFile()) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return f;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; the Context is read only when a Uri is resolved.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // mode is ignored: every caller gets a read-only descriptor.
        return ParcelFileDescriptor.open(zip(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Name and size, the columns that receiving apps ask for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File f;
        try {
            f = zip(uri);
        } catch (FileNotFoundException e) {
            // An unknown Uri yields null rather than an exception.
            return null;
        }
        MatrixCursor c = new MatrixCursor(
                new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        c.addRow(new Object[] { f.getName(), f.length() });
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Returned for every Uri, including ones zip() would reject.
        return "application/zip";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Read-only provider: insert, delete and update change nothing and report null or 0.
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
