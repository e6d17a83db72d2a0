package local.latale.client;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** Copies the bundled game data files out of the APK assets into a folder. */
final class DataSaver {

    /** The bundled manifest: "<size>\t<filename>" (or space-separated), one line per data file. */
    static final String MANIFEST = "latale_files.txt";

    /** A single file to write: final name in the folder + its bundled asset name + size. */
    static final class Item {
        /**
         * Name as written in the manifest; asset is the bundled file name, which may differ from
         * it in letter case.
         */
        String name;
        String asset;
        long size;
    }

    /**
     * Called on the thread running save, roughly every 4 MiB and once more at the end.
     */
    interface Progress {
        /** Total bytes written so far (including files completed earlier). */
        void at(long done, long total);
    }

    /**
     * Manifest entries whose file in the folder is absent or has a different size.
     * Empty when the bundle has no manifest, when an entry has no bundled asset, or on a read error.
     */
    static ArrayList<Item> missing(Context ctx, File root) {
        ArrayList<Item> out = new ArrayList<>();
        try {
            AssetManager am = ctx.getAssets();
            String[] assets = am.list("data");
            if (assets == null || assets.length == 0) {
                return out;
            }
            // Bundled names are looked up case-insensitively; when two assets differ only by case,
            // the later listed one wins.
            HashMap<String, String> byLower = new HashMap<>();
            for (String a : assets) {
                byLower.put(a.toLowerCase(Locale.ROOT), a);
            }
            if (!byLower.containsKey(MANIFEST)) {
                return out;
            }
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    am.open("data/" + byLower.get(MANIFEST)), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    int tab = line.indexOf('\t');
                    if (tab < 0) {
                        tab = line.indexOf(' ');
                    }
                    // Skips blank lines, lines with no separator, and lines with nothing before
                    // the separator.
                    if (tab <= 0) {
                        continue;
                    }
                    long size;
                    try {
                        size = Long.parseLong(line.substring(0, tab).trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String name = line.substring(tab + 1).trim();
                    // Names must stay directly inside root: no path separators and no "..".
                    if (name.isEmpty() || name.contains("/") || name.contains("\\")
                            || name.contains("..")) {
                        continue;
                    }
                    String asset = byLower.get(name.toLowerCase(Locale.ROOT));
                    if (asset == null) {
                        out.clear(); // mismatched manifest/bundle → fail-safe: save nothing
                        break;
                    }
                    File f = new File(root, name);
                    // Only the size is compared, so a same-size file with other contents counts as
                    // complete.
                    if (f.isFile() && f.length() == size) {
                        continue; // complete copy present, size matches
                    }
                    Item it = new Item();
                    it.name = name;
                    it.asset = asset;
                    it.size = size;
                    out.add(it);
                }
            }
        } catch (IOException e) {
            // A read error yields an empty list, which callers cannot tell apart from nothing to
            // save.
            out.clear();
        }
        return out;
    }

    /**
     * Sum of the manifest sizes; used as the progress total.
     */
    static long totalBytes(List<Item> items) {
        long n = 0;
        for (Item it : items) {
            n += it.size;
        }
        return n;
    }

    /**
     * Writes every item, then the manifest. Each file is written to a .part file and only
     * renamed to its final name once its size matches the manifest.
     */
    static void save(Context ctx, File root, List<Item> items, Progress progress)
            throws IOException {
        AssetManager am = ctx.getAssets();
        long total = totalBytes(items);
        long done = 0;
        long last = 0;
        // One 1 MiB copy buffer is shared by every item and the manifest.
        byte[] buf = new byte[1 << 20];
        for (Item it : items) {
            File part = new File(root, it.name + ".part");
            File fin = new File(root, it.name);
            try (InputStream in = am.open("data/" + it.asset, AssetManager.ACCESS_STREAMING);
                    OutputStream out = new FileOutputStream(part)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Reports at most once per 4 MiB written (4L << 20 = 4,194,304 bytes) to limit
                    // callbacks.
                    if (done - last >= (4L << 20)) {
                        last = done;
                        progress.at(done, total);
                    }
                }
            }
            // A short or long copy is discarded. Files already renamed stay in place, so the next
            // missing() lists only the rest.
            long got = part.length();
            if (got != it.size) {
                part.delete();
                throw new IOException(it.name + ": " + got + " of " + it.size + " bytes");
            }
            // The old file is removed first because File.renameTo may fail when the target exists.
            if (fin.exists() && !fin.delete()) {
                throw new IOException("cannot replace " + it.name);
            }
            if (!part.renameTo(fin)) {
                throw new IOException("cannot rename " + it.name);
            }
        }
        // Manifest last, after every data file is in place.
        File mpart = new File(root, MANIFEST + ".part");
        // Reached only after every item succeeded; an earlier throw leaves the previous manifest
        // untouched.
        // The bundled manifest is found case-insensitively, as in missing().
        String masset = MANIFEST;
        for (String a : am.list("data")) {
            if (a.toLowerCase(Locale.ROOT).equals(MANIFEST)) {
                masset = a;
            }
        }
        try (InputStream in = am.open("data/" + masset);
                OutputStream out = new FileOutputStream(mpart)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        File mfin = new File(root, MANIFEST);
        if (mfin.exists()) {
            mfin.delete();
        }
        if (!mpart.renameTo(mfin)) {
            throw new IOException("cannot write " + MANIFEST);
        }
        // Always reports completion, even when items is empty.
        progress.at(total, total);
    }
}
