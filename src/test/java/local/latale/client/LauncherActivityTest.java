/*
 * Robolectric tests of the launcher driven through its real views. Helpers write files into the
 * same folder LogExport.gameDir returns, find views by a breadth-first walk, and click buttons by
 * label. For work on a background thread, they sleep and idle the main looper until a condition
 * holds. The tests cover the first-run settings page, the last-run diagnosis from
 * latale_status.txt, validation and saving of both ini files, saving bundled data before starting
 * the game, log export and sharing, and address checks.
 */
package local.latale.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The same folder the launcher and LogExport read, so files written here are what the activity
     * sees.
     */
    private final File mDir = LogExport.gameDir(RuntimeEnvironment.getApplication());

    private void write(String name, String text) throws Exception {
        Files.write(new File(mDir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(mDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static LauncherActivity start() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    private static <T extends View> List<T> views(LauncherActivity a, Class<T> type) {
        List<T> out = new ArrayList<>();
        // remove(0) makes this a queue. The breadth-first order is what the index-based lookups
        // like edits.get(0) rely on.
        List<View> todo = new ArrayList<>(Collections.singletonList(a.getWindow().getDecorView()));
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (type.isInstance(v)) {
                out.add(type.cast(v));
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    todo.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        return out;
    }

    /**
     * Button and EditText extend TextView, so button labels and typed text are included too;
     * "contains" checks can therefore test for a button.
     */
    private static String shown(LauncherActivity a) {
        StringBuilder b = new StringBuilder();
        for (TextView t : views(a, TextView.class)) {
            b.append(t.getText()).append('\n');
        }
        return b.toString();
    }

    /**
     * Clicks the first button with exactly this label; fails the test if there is none.
     */
    private static void click(LauncherActivity a, String label) {
        for (Button b : views(a, Button.class)) {
            if (b.getText().toString().equals(label)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** Lets the worker thread post back to the main looper, for a bounded time. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // results posted by the worker run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String startedActivity(LauncherActivity a) {
        // getNextStartedActivity consumes the Intent, so a later call sees only activities started
        // after it.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void firstRunOpensSettingsWithoutBack() {
        LauncherActivity a = start();
        assertTrue(shown(a).contains("第一次使用：请确认服务器设置"));
        // No back button on the first-run page.
        assertFalse(shown(a).contains("返回"));
    }

    @Test
    public void startPageShowsServerAndLastRunDiagnosis() throws Exception {
        write("latale_android.ini", "[client]\r\nserver=game.local\r\nport=6000\r\n");
        write("latale_status.txt", "error\n找不到 data 文件夹");
        String page = shown(start());
        assertTrue(page.contains("服务器：game.local:6000"));
        // The status file's first line is the state, and the remaining lines are shown after a
        // blank line.
        assertTrue(page.contains("上次启动没有成功：\n\n找不到 data 文件夹"));

        write("latale_status.txt", "crash 11\n");
        // A crash state with a number shows that signal number.
        assertTrue(shown(start()).contains("信号 11）"));

        write("latale_status.txt", "running\n");
        assertTrue(shown(start()).contains("上次游戏没有正常结束"));

        // 游戏进程还活着：不算异常结束
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                "local.latale.client", android.os.Process.myPid() + 1, null);
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(am).setProcesses(Collections.singletonList(game));
        assertFalse(shown(start()).contains("上次游戏没有正常结束"));
    }

    @Test
    public void settingsAreCheckedAndSavedToBothIniFiles() throws Exception {
        write("latale_android.ini", "[client]\nserver=old.host\n");
        LauncherActivity a = start();
        click(a, "设置（服务器地址、触屏按键）");
        List<EditText> edits = views(a, EditText.class);        // 服务器、端口、额外参数
        List<CheckBox> boxes = views(a, CheckBox.class);        // 127.0.0.1 改连、触屏按键、左右对调
        List<SeekBar> bars = views(a, SeekBar.class);           // 大小、不透明度

        edits.get(0).setText(" ");
        click(a, "保存");
        // A blank server is refused.
        assertTrue(shown(a).contains("请填写服务器地址。"));
        edits.get(0).setText("game.local");
        edits.get(2).setText("-窗口");
        click(a, "保存");
        assertTrue(shown(a).contains("额外启动参数只能用英文字母、数字和符号。"));
        // Failed checks write nothing: the old ini is unchanged and touch.ini was never created.
        assertEquals("[client]\nserver=old.host\n", read("latale_android.ini"));
        assertFalse(new File(mDir, "touch.ini").exists());

        // Leading zero: 080 is saved as port=80.
        edits.get(1).setText("080");
        edits.get(2).setText("-window");
        boxes.get(0).setChecked(false);
        boxes.get(1).setChecked(false);
        boxes.get(2).setChecked(true);
        // The saved values show the bars are offset: progress 20 gives size=70 and progress 0
        // gives opacity=20.
        bars.get(0).setProgress(20);
        bars.get(1).setProgress(0);
        click(a, "保存");
        // The existing ini keeps its \n endings, while the newly created touch.ini below uses
        // \r\n.
        assertEquals("[client]\nserver=game.local\nport=80\nmap_loopback=0\ntouch=0\nargs=-window\n",
                read("latale_android.ini"));
        assertEquals("[touch]\r\nsize=70\r\nopacity=20\r\nswap=1\r\n", read("touch.ini"));
        assertTrue(shown(a).contains("服务器：game.local:80"));

        click(a, "设置（服务器地址、触屏按键）");
        // The reset only fills the form; the values reach touch.ini through the save-and-start
        // button.
        click(a, "恢复默认（127.0.0.1:50077，触屏按键默认）");
        edits = views(a, EditText.class);
        assertEquals("127.0.0.1", edits.get(0).getText().toString());
        assertEquals("50077", edits.get(1).getText().toString());
        assertEquals("", edits.get(2).getText().toString());
        boxes = views(a, CheckBox.class);
        assertTrue(boxes.get(0).isChecked() && boxes.get(1).isChecked() && !boxes.get(2).isChecked());
        assertTrue(shown(a).contains("按键大小：100%") && shown(a).contains("按键不透明度：80%"));
        click(a, "保存并开始游戏");
        assertEquals("[touch]\r\nsize=100\r\nopacity=80\r\nswap=0\r\n", read("touch.ini"));
        assertEquals(LataleActivity.class.getName(), startedActivity(a));
    }

    @Test
    public void startGameSavesBundledDataThenStartsGame() throws Exception {
        write("latale_android.ini", "[client]\r\n");
        // Reports room on the game folder's file system for the save.
        ShadowStatFs.registerStats(mDir, 1 << 20, 1 << 20, 1 << 20);
        LauncherActivity a = start();
        click(a, "开始游戏");
        assertTrue(shown(a).contains("正在保存游戏数据"));
        // Waits for the worker thread to finish saving and start the game.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LataleActivity.class.getName(), startedActivity(a));
        assertEquals("MAP01", read("map.dat"));
        assertEquals("SND", read("Sound.pak"));
        // The manifest is copied too, with size, tab and name per line.
        assertTrue(read("latale_files.txt").startsWith("5\tmap.dat\n"));
        // No .part temporary files are left behind.
        assertEquals(0, mDir.list((d, n) -> n.endsWith(".part")).length);
        assertTrue(shown(a).contains("开始游戏"));

        // 数据都在了：直接启动
        click(a, "开始游戏");
        // With all data present, no saving step is shown.
        assertFalse(shown(a).contains("正在保存游戏数据"));
        assertEquals(LataleActivity.class.getName(), startedActivity(a));
    }

    private static AlertDialog exportedDialog(LauncherActivity a) throws InterruptedException {
        click(a, "导出日志");
        // Waits until the progress message has been replaced by the result.
        idleUntil(() -> !"正在导出日志…".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void exportLogZipsTheLogsAndSharesThem() throws Exception {
        write("latale_android.ini", "[client]\r\n");
        write("touch.ini", "[touch]\r\n");
        write("latale_status.txt", "crash 6\n");
        LauncherActivity a = start();
        AlertDialog d = exportedDialog(a);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser wraps the real ACTION_SEND Intent in EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The dialog names the exported zip.
        assertTrue(shadowOf(d).getMessage().toString().contains(uri.getLastPathSegment()));
        List<String> names = new ArrayList<>();
        try (InputStream in = a.getContentResolver().openInputStream(uri);
                ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        // There is no logcat.txt entry because the logcat command cannot be started on the test
        // host. The files follow run's fixed order, and there are no *.log files here.
        assertEquals(List.of("latale_status.txt", "latale_android.ini", "touch.ini"), names);
    }

    @Test
    public void exportLogWithNothingToPackShowsError() throws Exception {
        LauncherActivity a = start();   // 第一次使用，设置页上也能导出
        AlertDialog d = exportedDialog(a);
        // With nothing to pack, run's error text is shown and the only button closes the dialog.
        assertEquals("没有找到日志（游戏可能还没有运行过）。", shadowOf(d).getMessage().toString());
        assertEquals("关闭", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void checkAddressRefusesBadHostsAndPorts() {
        // Letters, digits, hyphens and dots pass, and 65535 is the highest accepted port.
        assertNull(LauncherActivity.checkAddress("game-1.example.com", "65535"));
        // A scheme, a port suffix, a space, an underscore and an IPv6 literal are all refused.
        for (String host : new String[] { "http://a", "a:80", "a b", "a_b", "::1" }) {
            assertTrue(host, LauncherActivity.checkAddress(host, "80").startsWith("服务器地址只能"));
        }
        assertEquals("端口要在 1 到 65535 之间。", LauncherActivity.checkAddress("a", "0"));
        assertEquals("端口要在 1 到 65535 之间。", LauncherActivity.checkAddress("a", "65536"));
        assertTrue(LauncherActivity.checkAddress("a", "8o").startsWith("端口只能是数字"));
        // A value beyond int range is reported as not a number rather than out of range.
        assertTrue(LauncherActivity.checkAddress("a", "99999999999").startsWith("端口只能是数字"));
    }
}
