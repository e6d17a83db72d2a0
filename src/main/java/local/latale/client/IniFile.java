/*
 * Loads a file as Latin-1 into a list of lines, lets callers read and update key=value entries
 * under bracketed section headers, and writes the whole list back. Section and key matches ignore
 * case and surrounding spaces, and a section's entries run from its header to the next line
 * starting with "[". Changes stay in memory until save, which writes through a ".tmp" file renamed
 * over the original.
 */
package local.latale.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Minimal INI editor that keeps existing lines, line endings and Latin-1 bytes as they are. */
final class IniFile {
    private final File file;
    private final List<String> lines = new ArrayList<>();
    /**
     * Switched to "\n" only when the file has "\n" but no "\r\n", so a mixed file is rewritten
     * with "\r\n" throughout.
     */
    private String eol = "\r\n";

    IniFile(File f) {
        file = f;
        if (!f.exists()) {
            return;
        }
        // A missing file or a read error leaves the list empty, so get returns defaults and save
        // writes only what set adds.
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int n;
            while ((n = in.read(data)) > 0) {
                b.write(data, 0, n);
            }
            // ISO-8859-1 maps each byte to one char and back, so unchanged lines are saved byte
            // for byte.
            String all = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
            if (all.indexOf("\r\n") < 0 && all.indexOf('\n') >= 0) {
                eol = "\n";
            }
            // The -1 limit keeps trailing empty strings: "a\r\nb\r\n" splits to ["a","b",""], and
            // the final "" is dropped below so save adds no extra blank line.
            for (String s : all.split("\r?\n", -1)) {
                lines.add(s);
            }
            if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
                lines.remove(lines.size() - 1);
            }
        } catch (IOException ignored) {
        }
    }

    boolean exists() {
        return file.exists();
    }

    private int sectionLine(String section) {
        for (int i = 0; i < lines.size(); i++) {
            String t = lines.get(i).trim();
            if (t.startsWith("[") && t.endsWith("]") && t.substring(1, t.length() - 1).trim()
                    .equalsIgnoreCase(section)) {
                return i;
            }
        }
        return -1;
    }

    String get(String section, String key, String def) {
        int s = sectionLine(section);
        if (s < 0) {
            return def;
        }
        for (int i = s + 1; i < lines.size(); i++) {
            String t = lines.get(i).trim();
            if (t.startsWith("[")) {
                break;
            }
            int eq = t.indexOf('=');
            // eq > 0 skips lines starting with "="; the first matching key in the section wins.
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return t.substring(eq + 1).trim();
            }
        }
        return def;
    }

    int getInt(String section, String key, int def, int min, int max) {
        int v;
        try {
            v = Integer.parseInt(get(section, key, Integer.toString(def)));
        } catch (NumberFormatException e) {
            return def;
        }
        // An unparsable value returns def unclamped; a parsed one is clamped, e.g. "25" with min
        // 1, max 10 gives 10.
        return v < min ? min : v > max ? max : v;
    }

    void set(String section, String key, String value) {
        int s = sectionLine(section);
        if (s < 0) {
            lines.add("[" + section + "]");
            lines.add(key + "=" + value);
            return;
        }
        // Tracks the section's last non-blank line so a new key goes before any blank lines that
        // separate it from the next section.
        int last = s;
        for (int i = s + 1; i < lines.size(); i++) {
            String t = lines.get(i).trim();
            if (t.startsWith("[")) {
                break;
            }
            if (!t.isEmpty()) {
                last = i;
            }
            int eq = t.indexOf('=');
            if (eq > 0 && t.substring(0, eq).trim().equalsIgnoreCase(key)) {
                lines.set(i, key + "=" + value);
                return;
            }
        }
        lines.add(last + 1, key + "=" + value);
    }

    void save() throws IOException {
        StringBuilder b = new StringBuilder();
        for (String s : lines) {
            b.append(s).append(eol);
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(b.toString().getBytes(StandardCharsets.ISO_8859_1));
            // Syncing before the rename means the renamed file already holds the full content.
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("rename " + tmp + " -> " + file);
        }
    }
}
