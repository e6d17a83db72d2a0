/*
 * Tests IniFile. Sections and keys match ignoring case and surrounding spaces. set rewrites only
 * the edited line, adds new keys inside their section or appends a new section. Other lines, CRLF
 * or LF endings and non-ASCII bytes survive save. getInt clamps numbers and falls back on text.
 */
package local.latale.client;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IniFileTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private File file(String text) throws Exception {
        File f = mTmp.newFile();
        // ISO-8859-1 maps each char to one byte, so é round-trips byte for byte.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    private static String saved(IniFile ini, File f) throws Exception {
        ini.save();
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void editsKeepOtherLinesEndingsAndBytes() throws Exception {
        File f = file("; caf\u00e9\r\n[ Client ]\r\n Server = a \r\n\r\n[touch]\r\nsize=1\r\n");
        IniFile ini = new IniFile(f);
        assertEquals("a", ini.get("CLIENT", "server", "x"));
        ini.set("client", "SERVER", "b");
        ini.set("client", "port", "80");
        assertEquals("; caf\u00e9\r\n[ Client ]\r\nSERVER=b\r\nport=80\r\n\r\n[touch]\r\nsize=1\r\n",
                saved(ini, f));

        f = file("a=1\n");
        ini = new IniFile(f);
        ini.set("touch", "swap", "1");
        // A file with no section gets [touch] appended using the file's own \n ending.
        assertEquals("a=1\n[touch]\nswap=1\n", saved(ini, f));
    }

    @Test
    public void getIntClampsNumbersAndDefaultsText() throws Exception {
        IniFile ini = new IniFile(file("[touch]\nsize=250\nopacity=abc\n"));
        // 250 is clamped to the maximum 150; abc is not a number, so the default 80 comes back.
        assertEquals(150, ini.getInt("touch", "size", 100, 50, 150));
        assertEquals(80, ini.getInt("touch", "opacity", 80, 20, 100));
    }
}
