/*
 * Robolectric tests for DataSaver.missing and DataSaver.save. They use the bundled test assets,
 * and they also use throwaway APK-shaped zips whose assets/data folder holds a custom manifest.
 * Together they check size comparison, name-to-asset mapping, manifest letter case, manifests
 * naming absent assets, and that a short copy leaves neither the file, its .part nor the manifest.
 */
package local.latale.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Runs on the bundled test assets in src/test/assets/data. */
@RunWith(RobolectricTestRunner.class)
public class DataSaverTest {
    /**
     * A fresh root folder for every test, removed afterwards.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final Context mCtx = RuntimeEnvironment.getApplication();

    @Test
    public void missingListsAbsentOrWrongSizeFilesInsideRoot() throws Exception {
        File root = mTmp.getRoot();
        // The bundled map.dat is 5 bytes, so it matches and is not listed. The bundled Sound.pak
        // is 3 bytes, so these 4 bytes count as the wrong size.
        Files.write(new File(root, "map.dat").toPath(), new byte[5]);
        Files.write(new File(root, "Sound.pak").toPath(), new byte[4]);
        // ../up.dat 和 sub/x.dat 被跳过，不会因为没有对应文件而清空列表
        List<String> names = new ArrayList<>();
        for (DataSaver.Item it : DataSaver.missing(mCtx, root)) {
            names.add(it.name + "<-" + it.asset);
        }
        // The item names the target file as it is on disk and the asset by its lowercase bundled
        // name.
        assertEquals(Collections.singletonList("Sound.pak<-sound.pak"), names);
    }

    @Test
    public void manifestEntryWithoutBundledFileSavesNothing() throws Exception {
        // 另一个“安装包”：清单里的 b.dat 没有打包进去
        Context other = bundle("latale_files.txt", "1\ta.dat\n1\tb.dat\n");
        // Confirms the bundle loaded, so the empty result below comes from b.dat being absent, not
        // from a broken bundle.
        assertTrue(Arrays.asList(other.getAssets().list("data")).contains("a.dat"));
        // A single missing asset makes missing report nothing to save at all.
        assertTrue(DataSaver.missing(other, mTmp.newFolder()).isEmpty());
    }

    @Test
    public void saveFindsManifestWithOtherLetterCase() throws Exception {
        Context other = bundle("Latale_Files.txt", "1\ta.dat\n");
        File root = mTmp.newFolder();
        List<DataSaver.Item> items = DataSaver.missing(other, root);
        assertEquals(1, items.size());
        DataSaver.save(other, root, items, (done, total) -> { });
        // The one byte 'a' from the bundle was written.
        assertEquals(1, new File(root, "a.dat").length());
        // A successful save writes the manifest into the root.
        assertTrue(new File(root, DataSaver.MANIFEST).isFile());
    }

    /** Another "APK" holding the given manifest and a one-byte a.dat. */
    private Context bundle(String manifest, String lines) throws IOException {
        File apk = mTmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/data/" + manifest));
            zip.write(lines.getBytes(StandardCharsets.US_ASCII));
            zip.putNextEntry(new ZipEntry("assets/data/a.dat"));
            zip.write('a');
        }
        // Loads the zip so its assets/ entries are what the wrapper's getAssets() returns.
        AssetManager am = new AssetManager();
        am.addAssetPath(apk.getPath());
        // Only the assets are swapped; everything else comes from the test application.
        return new ContextWrapper(mCtx) {
            @Override public AssetManager getAssets() {
                return am;
            }
        };
    }

    @Test
    public void saveDropsShortCopyAndKeepsOldManifest() {
        File root = mTmp.getRoot();
        DataSaver.Item it = new DataSaver.Item();
        it.name = "map.dat";
        it.asset = "map.dat";
        // Claims 6 bytes while the bundled map.dat holds 5, which forces a short copy and the "5
        // of 6 bytes" message.
        it.size = 6;
        try {
            DataSaver.save(mCtx, root, Collections.singletonList(it), (done, total) -> { });
            // Reached only if save returns without throwing.
            throw new AssertionError("short copy saved");
        } catch (IOException e) {
            assertEquals("map.dat: 5 of 6 bytes", e.getMessage());
        }
        assertFalse(new File(root, "map.dat.part").exists());
        assertFalse(new File(root, "map.dat").exists());
        assertFalse(new File(root, DataSaver.MANIFEST).exists());
    }
}
