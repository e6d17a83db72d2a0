/*
 * Builds the launcher's screens in code: a start menu, a settings page, and a progress page shown
 * while game data is saved before launch. Settings live in latale_android.ini and touch.ini inside
 * the directory from LogExport.gameDir, and each ini is opened fresh whenever a page is drawn. The
 * settings page's save action is the only writer. The start menu reads latale_status.txt and the
 * running process list to explain how the last session ended. Starting the game may first run
 * DataSaver on a background thread, then kills a leftover game process before opening
 * LataleActivity.
 */
package local.latale.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LauncherActivity extends Activity {
    /**
     * Used as the ini fallback when no server is saved, and by the restore-defaults button and its
     * label.
     */
    static final String DEF_SERVER = "127.0.0.1";  // 默认服务器（本机）
    /**
     * Fallback port for the ini and the restore-defaults button, kept as an int and converted to
     * text wherever it is shown or stored.
     */
    static final int DEF_PORT = 50077;

    /**
     * Resolved once in onCreate; every ini, status file, free-space query and DataSaver call below
     * works against this directory.
     */
    private File mDir;
    private final Handler mUi = new Handler(Looper.getMainLooper());
    /**
     * True while the settings page is shown: showSettings sets it, showStart clears it, and
     * onResume and onBackPressed read it.
     */
    private boolean mInSettings = false;
    /**
     * Set before the save thread starts and cleared on the UI thread when it ends; while set,
     * onResume leaves the progress page alone and startGame ignores further taps.
     */
    private boolean mSaving = false;   // 正在保存游戏数据，防止重入

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Must come before any page is built, since the ini helpers and readStatus resolve their
        // files against mDir.
        mDir = LogExport.gameDir(this);
        File ini = new File(mDir, "latale_android.ini");
        // A missing client ini means first use, so settings open in first-run form, which has no
        // back button.
        if (!ini.exists()) {
            showSettings(true);     // 第一次使用：先把服务器填一下
        } else {
            showStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so a normal launch draws the start menu twice;
        // these checks keep it from replacing the settings page or the save progress page.
        if (!mInSettings && !mSaving) {
            showStart();            // 从游戏返回时刷新状态提示
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns from settings to the start menu only when a saved ini exists; on first run
        // it falls through and closes the activity.
        if (mInSettings && new File(mDir, "latale_android.ini").exists()) {
            showStart();            // 已有设置时，从设置页返回主菜单
            return;
        }
        super.onBackPressed();
    }

    // ------------------------------------------------------------------
    //  小工具
    // ------------------------------------------------------------------

    private int dp(float v) {
        // Converts dp to pixels and truncates; for example 24 dp at density 2.0 gives 48 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    /**
     * Makes a label with its size in scaled pixels and 4 dp of vertical padding; callers add it to
     * a layout themselves.
     */
    private TextView text(String s, float sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    /**
     * Full-width button with an 8 dp top gap; big ones get 20 sp text and a 64 dp minimum height,
     * others 16 sp and 48 dp. All-caps is turned off so labels show as written.
     */
    private Button button(String label, View.OnClickListener l, boolean big) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, big ? 20 : 16);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(8);
        b.setLayoutParams(p);
        b.setMinHeight(dp(big ? 64 : 48));
        return b;
    }

    /**
     * Replaces the whole activity content with a new scrolling page and returns the column to
     * fill, so every show method discards the previous page's views. fillViewport stretches short
     * content to the screen height.
     */
    private LinearLayout page() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.rgb(16, 24, 48));
        sv.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(24), dp(16), dp(24), dp(24));
        // 平板上内容不要拉满整个宽度，居中一个舒服的宽度
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                Math.min(dp(560), getResources().getDisplayMetrics().widthPixels),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The column is capped at 560 dp but never wider than the screen; at density 3 the cap is
        // 1680 px, so a 1080 px wide phone gets a 1080 px column.
        p.gravity = Gravity.CENTER_HORIZONTAL;
        LinearLayout wrap = new LinearLayout(this);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        // A ScrollView holds only one direct child, so the wrapper is that child and centres the
        // narrower column inside it.
        wrap.addView(col, p);
        sv.addView(wrap);
        setContentView(sv);
        return col;
    }

    /**
     * A new IniFile is built on every call, so callers never share an instance.
     */
    private IniFile clientIni() {
        return new IniFile(new File(mDir, "latale_android.ini"));
    }

    private IniFile touchIni() {
        return new IniFile(new File(mDir, "touch.ini"));
    }

    // ------------------------------------------------------------------
    //  崩溃诊断：上一次游戏怎么结束的
    // ------------------------------------------------------------------

    /** 读状态文件 latale_status.txt（最多 16 KB）。空 = 没记录。 */
    private String readStatus() {
        File f = new File(mDir, "latale_status.txt");
        if (!f.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(f)) {
            // The buffer is capped at 16384 bytes and filled by one read; a short read returns
            // fewer characters, and a multi-byte character cut at the end decodes to a replacement
            // character.
            byte[] b = new byte[(int) Math.min(f.length(), 16384)];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** 本包里除了当前进程以外、进程名等于包名的活进程就是游戏进程，返回它的 pid；没有则 0。 */
    private int gamePid() {
        // A null service or a null process list both give 0, which callers read as no game
        // running; only the first matching process is returned.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs =
                am != null ? am.getRunningAppProcesses() : null;
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (getPackageName().equals(p.processName) && p.pid != android.os.Process.myPid()) {
                    return p.pid;
                }
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------
    //  启动页（主菜单）
    // ------------------------------------------------------------------

    private void showStart() {
        // Cleared first so onResume and onBackPressed treat the app as back on the start menu.
        mInSettings = false;
        LinearLayout col = page();

        TextView title = text("彩虹岛", 34, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(title);

        IniFile c = clientIni();
        String server = c.get("client", "server", DEF_SERVER) + ":"
                + c.get("client", "port", Integer.toString(DEF_PORT));
        col.addView(text("服务器：" + server, 16, Color.rgb(200, 210, 230)));

        // 状态文件第一行是上次游戏的结局：
        //   error   = 启动失败（后面几行是说明）
        //   crash N = 程序崩溃，N 是信号
        //   running = 游戏进程已经不在了却没有正常结束
        String st = readStatus();
        // An empty status splits into one empty string, so no branch below matches. For "crash
        // 6\nmore", code is "crash 6" and rest is "more".
        String code = st.split("\n", 2)[0].trim();
        String rest = st.contains("\n") ? st.substring(st.indexOf('\n') + 1).trim() : "";
        String diag = null;
        if (code.equals("error")) {
            diag = "上次启动没有成功：\n\n" + rest;
        } else if (code.startsWith("crash")) {
            // substring(5) drops the word crash and keeps the signal text, so "crash 6" shows 6.
            diag = "游戏上次意外退出了（程序出错，信号 " + code.substring(5).trim()
                    + "）。\n请点下面的“导出日志”，把日志发给我。";
        } else if (code.equals("running") && gamePid() == 0) {
            diag = "上次游戏没有正常结束（可能被系统关掉，或者从最近任务里划掉了）。"
                    + "如果是游戏自己闪退，请点“导出日志”。";
        }
        // The notice is a rounded dark-red panel placed between the server line and the buttons.
        if (diag != null) {
            TextView d = text(diag, 15, Color.rgb(255, 230, 200));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.rgb(90, 30, 30));
            bg.setCornerRadius(dp(8));
            d.setBackground(bg);
            d.setPadding(dp(12), dp(10), dp(12), dp(10));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(10);
            col.addView(d, lp);
        }

        col.addView(button("开始游戏", v -> startGame(), true));
        col.addView(button("设置（服务器地址、触屏按键）", v -> showSettings(false), false));
        col.addView(button("导出日志", v -> exportLog(), false));

        col.addView(text("第一次打开游戏要等几秒（黑屏）才出现登录画面。", 13, Color.rgb(150, 160, 190)));
    }

    private void startGame() {
        // A second tap during a save does nothing.
        if (mSaving) {
            return;
        }
        // The list of items still to save and their byte total drive both the decision below and
        // the progress page.
        ArrayList<DataSaver.Item> tasks = DataSaver.missing(this, mDir);
        long need = DataSaver.totalBytes(tasks);
        long free = 0;
        try {
            // If the free-space query fails, free stays 0, so the check below skips saving and
            // launches directly.
            free = new StatFs(mDir.getPath()).getAvailableBytes();
        } catch (Exception ignored) { }
        // 没有要保存的数据，或者保存后剩余空间不到 500 MB：直接启动
        if (tasks.isEmpty() || free < need + (500 << 20)) {
            launchGame();
            return;
        }

        mSaving = true;
        // The screen is kept on during the save; the flag is cleared on the UI thread when the
        // thread ends, on success or failure.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout col = page();
        TextView title = text("正在保存游戏数据", 26, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(title);
        col.addView(text("只需要这一次，大约一两分钟，请不要退出。\n"
                + "保存以后，以后的更新包只有几 MB，不用再传 1 GB 的文件。",
                15, Color.rgb(200, 210, 230)));
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar runs from 0 to 1000, so progress moves in tenths of a percent.
        pb.setMax(1000);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.topMargin = dp(20);
        col.addView(pb, pp);
        // Sizes are shown in whole MiB by shifting right 20 bits, so anything under 1 MiB shows as
        // 0.
        TextView sub = text("0 / " + (need >> 20) + " MB", 15, Color.WHITE);
        col.addView(sub);

        // Saving runs off the UI thread, and every view update is posted back through mUi because
        // views may only be touched on the main thread.
        new Thread(() -> {
            Throwable err = null;
            try {
                DataSaver.save(this, mDir, tasks, (done, total) -> mUi.post(() -> {
                    // A total of 0 shows a full bar instead of dividing by zero; otherwise 250 MiB
                    // done of 1000 MiB gives 250 of 1000.
                    pb.setProgress(total > 0 ? (int) (done * 1000 / total) : 1000);
                    sub.setText((done >> 20) + " / " + (total >> 20) + " MB");
                }));
            } catch (Throwable t) {
                err = t;    // 保存失败不阻止游戏，这次直接从安装包读取
            }
            // err is reassigned in the catch, so it is copied into an effectively final local that
            // the lambda can capture.
            Throwable e = err;
            // On success or failure the page is reset and the game launched; on failure a toast
            // shows the exception message.
            mUi.post(() -> {
                mSaving = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (e != null) {
                    Toast.makeText(this, "数据没有保存成功（" + e.getMessage()
                            + "），这次直接从安装包读取。", Toast.LENGTH_LONG).show();
                }
                // The start menu is rebuilt before launching so it is the page the user sees on
                // return from the game.
                showStart();
                launchGame();
            });
        }, "save-data").start();
    }

    private void launchGame() {
        // 游戏进程还活着但状态不是 running：先结束它，最多等 1 秒让它退出
        String code = readStatus().split("\n", 2)[0].trim();
        int pid = gamePid();
        if (pid != 0 && !code.equals("running")) {
            android.os.Process.killProcess(pid);
            // Waits at most 20 × 50 ms = 1 second, checking after each sleep; an interrupt ends
            // the wait early. It runs on the UI thread at both call sites.
            for (int i = 0; i < 20 && gamePid() != 0; i++) {
                try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            }
        }
        // The game activity is started even if the old process is still alive after the wait.
        startActivity(new Intent(this, LataleActivity.class));
    }

    // ------------------------------------------------------------------
    //  设置页
    // ------------------------------------------------------------------

    private void showSettings(boolean firstRun) {
        // Set first so onResume does not replace this page with the start menu.
        mInSettings = true;
        LinearLayout col = page();

        TextView title = text(firstRun ? "第一次使用：请确认服务器设置" : "设置",
                24, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(title);

        IniFile c = clientIni();
        // 服务器地址
        col.addView(text("服务器地址（IP 或域名）", 15, Color.rgb(200, 210, 230)));
        EditText server = new EditText(this);
        server.setSingleLine(true);
        // The URI variation only picks the keyboard; the text is still checked by checkAddress on
        // save.
        server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        server.setText(c.get("client", "server", DEF_SERVER));
        server.setTextColor(Color.WHITE);
        col.addView(server);

        col.addView(text("端口", 15, Color.rgb(200, 210, 230)));
        EditText port = new EditText(this);
        port.setSingleLine(true);
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        port.setText(c.get("client", "port", Integer.toString(DEF_PORT)));
        port.setTextColor(Color.WHITE);
        col.addView(port);

        CheckBox loopback = new CheckBox(this);
        loopback.setText("服务器发来的 127.0.0.1 地址也改连上面的服务器地址（一般保持勾选）");
        loopback.setTextColor(Color.rgb(200, 210, 230));
        // Any stored value other than "0" counts as on, and a missing key defaults to on; the
        // touch checkbox follows the same rule.
        loopback.setChecked(!"0".equals(c.get("client", "map_loopback", "1")));
        col.addView(loopback);

        // 触屏按键
        col.addView(text("触屏按键", 18, Color.WHITE));

        CheckBox touch = new CheckBox(this);
        touch.setText("进入游戏世界后显示触屏按键（不勾选 = 触摸只当鼠标用）");
        touch.setTextColor(Color.rgb(200, 210, 230));
        touch.setChecked(!"0".equals(c.get("client", "touch", "1")));
        col.addView(touch);

        IniFile t = touchIni();
        // Held in one-element arrays so the seek bar listener can update them from inside an inner
        // class.
        final int[] size = { t.getInt("touch", "size", 100, 50, 150) };
        final int[] opac = { t.getInt("touch", "opacity", 80, 20, 100) };

        TextView sizeLabel = text("", 15, Color.rgb(200, 210, 230));
        col.addView(sizeLabel);
        SeekBar sizeBar = new SeekBar(this);
        sizeBar.setMax(100);            // 50..150
        // Progress is the value minus the lower end of its range, so a stored size of 100% gives
        // progress 50.
        sizeBar.setProgress(size[0] - 50);
        col.addView(sizeBar);

        TextView opacLabel = text("", 15, Color.rgb(200, 210, 230));
        col.addView(opacLabel);
        SeekBar opacBar = new SeekBar(this);
        opacBar.setMax(80);             // 20..100
        opacBar.setProgress(opac[0] - 20);
        col.addView(opacBar);

        Runnable refreshLabels = () -> {
            sizeLabel.setText("按键大小：" + size[0] + "%");
            opacLabel.setText("按键不透明度：" + opac[0] + "%");
        };
        // Run once now so the labels show the loaded values before any bar moves.
        refreshLabels.run();
        SeekBar.OnSeekBarChangeListener changer = new SeekBar.OnSeekBarChangeListener() {
            // One listener serves both bars and tells them apart by identity. It also fires for
            // setProgress calls, so the restore button updates the values and labels too.
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (s == sizeBar) {
                    size[0] = p + 50;
                } else {
                    opac[0] = p + 20;
                }
                refreshLabels.run();
            }
            @Override public void onStartTrackingTouch(SeekBar s) { }
            @Override public void onStopTrackingTouch(SeekBar s) { }
        };
        sizeBar.setOnSeekBarChangeListener(changer);
        opacBar.setOnSeekBarChangeListener(changer);

        CheckBox swap = new CheckBox(this);
        swap.setText("左右对调（摇杆在右边，按钮在左边）");
        swap.setTextColor(Color.rgb(200, 210, 230));
        // Only a stored 1 turns swap on.
        swap.setChecked(t.getInt("touch", "swap", 0, 0, 1) == 1);
        col.addView(swap);

        col.addView(text("摇杆类型、跑步方式、按钮布局：进入游戏后点屏幕上的“设”按钮修改。",
                13, Color.rgb(150, 160, 190)));

        // 高级：额外启动参数
        col.addView(text("高级：额外启动参数（一般留空）", 15, Color.rgb(200, 210, 230)));
        EditText args = new EditText(this);
        args.setSingleLine(true);
        args.setText(c.get("client", "args", ""));
        args.setTextColor(Color.WHITE);
        col.addView(args);

        TextView err = text("", 15, Color.rgb(255, 140, 140));
        col.addView(err);

        // Shared by both save buttons; all input is checked before anything is written, so
        // rejected input leaves both ini files unchanged.
        View.OnClickListener save = v -> {
            String host = server.getText().toString().trim();
            String portStr = port.getText().toString().trim();
            String msg = checkAddress(host, portStr);
            if (msg != null) {
                err.setText(msg);
                return;
            }
            // 额外启动参数只允许可打印的 ASCII 字符
            String extra = args.getText().toString().trim();
            for (int i = 0; i < extra.length(); i++) {
                char ch = extra.charAt(i);
                // Only codes 0x20 to 0x7E, space through tilde, pass; a tab or any non-ASCII
                // letter is rejected.
                if (ch > '~' || ch < 0x20) {
                    err.setText("额外启动参数只能用英文字母、数字和符号。");
                    return;
                }
            }
            try {
                IniFile ci = clientIni();
                ci.set("client", "server", host);
                // Parsing and reformatting normalises the port, so "0080" is stored as 80;
                // checkAddress has already made sure it parses.
                ci.set("client", "port", Integer.toString(Integer.parseInt(portStr)));
                ci.set("client", "map_loopback", loopback.isChecked() ? "1" : "0");
                ci.set("client", "touch", touch.isChecked() ? "1" : "0");
                ci.set("client", "args", extra);
                // The client ini is saved before the touch ini is built, so if the touch save
                // throws, the client settings are already written.
                ci.save();

                IniFile ti = touchIni();
                ti.set("touch", "size", Integer.toString(size[0]));
                ti.set("touch", "opacity", Integer.toString(opac[0]));
                ti.set("touch", "swap", swap.isChecked() ? "1" : "0");
                ti.save();
            } catch (Exception e) {
                err.setText("保存失败：" + e.getMessage());
                return;
            }
            // The start menu replaces the settings page before the optional launch, so returning
            // from the game lands there.
            showStart();
            if (v.getTag() != null) {      // 带 tag 的是“保存并开始游戏”按钮
                startGame();
            }
        };

        Button go = button("保存并开始游戏", save, true);
        // The tag is the only mark that this button also launches the game.
        go.setTag("go");
        col.addView(go);
        col.addView(button("保存", save, false));
        col.addView(button("恢复默认（" + DEF_SERVER + ":" + DEF_PORT + "，触屏按键默认）", v -> {
            server.setText(DEF_SERVER);
            port.setText(Integer.toString(DEF_PORT));
            loopback.setChecked(true);
            touch.setChecked(true);
            // Progress 50 and 60 map back to 100% size and 80% opacity through the +50 and +20
            // offsets; nothing is stored until save is pressed.
            sizeBar.setProgress(50);
            opacBar.setProgress(60);
            swap.setChecked(false);
            args.setText("");
            err.setText("已恢复默认，点“保存”生效。");
        }, false));
        col.addView(button("导出日志", v -> exportLog(), false));
        // First run gets no back button, since there is no saved setup to return to.
        if (!firstRun) {
            col.addView(button("返回", v -> showStart(), false));
        }
    }

    /** 服务器地址/端口合法性。返回错误提示，合法则 null。 */
    static String checkAddress(String host, String portStr) {
        // The caller passes trimmed text, and an empty host is rejected before anything else.
        if (host.isEmpty()) {
            return "请填写服务器地址。";
        }
        // 只放行常见域名/IP字符：字母数字.-（防止把 http://xxx:port 这种整段填进来）
        for (int i = 0; i < host.length(); i++) {
            char ch = host.charAt(i);
            // Only ASCII letters, digits, dots and hyphens pass, so a colon, slash or space is
            // refused, e.g. "example.com:80". Where dots and hyphens sit is not checked.
            if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                    || (ch >= '0' && ch <= '9') || ch == '.' || ch == '-')) {
                return "服务器地址只能包含英文字母、数字、点和减号"
                        + "（例如 192.168.1.10 或 example.com），不要带 http:// 或端口。";
            }
        }
        try {
            // "0" and "70000" fail the range check, while "abc" or an empty string fail parsing; a
            // leading plus sign such as "+80" parses.
            int p = Integer.parseInt(portStr);
            if (p < 1 || p > 65535) {
                return "端口要在 1 到 65535 之间。";
            }
        } catch (NumberFormatException e) {
            return "端口只能是数字（默认 " + DEF_PORT + "）。";
        }
        return null;
    }

    // ------------------------------------------------------------------
    //  导出日志
    // ------------------------------------------------------------------

    private void exportLog() {
        // The dialog cannot be cancelled, so it blocks input until the export thread posts back.
        AlertDialog wait = new AlertDialog.Builder(this)
                .setMessage("正在导出日志…").setCancelable(false).show();
        new Thread(() -> {
            // The export runs off the UI thread and is given the application context.
            LogExport.Result r = LogExport.run(getApplicationContext());
            mUi.post(() -> {
                wait.dismiss();
                // The dialog is dismissed before the finishing check so it never stays on screen;
                // a finishing activity gets no new dialog.
                if (isFinishing()) {
                    return;
                }
                if (r.error != null) {
                    new AlertDialog.Builder(this).setTitle("导出日志").setMessage(r.error)
                            .setPositiveButton("关闭", null).show();
                    return;
                }
                // A non-null savedUri means the file was also written to Download, so the message
                // names that folder; otherwise only sharing is offered.
                String hint = r.savedUri != null
                        ? "日志已保存到手机的“下载”（Download）文件夹：\n\n" + r.name
                                + "\n\n可以用微信、QQ 等把这个文件发给我，也可以点“分享”直接发送。"
                        : "日志已打包：" + r.name + "\n\n请点“分享”，用微信、QQ 等发给我。";
                new AlertDialog.Builder(this)
                        .setTitle("导出日志").setMessage(hint)
                        .setPositiveButton("分享", (d, w) -> {
                            try {
                                // Failures starting the share intent, such as no app to receive
                                // it, are ignored.
                                startActivity(LogExport.shareIntent(r));
                            } catch (Exception ignored) { }
                        })
                        .setNegativeButton("关闭", null).show();
            });
        }, "log-export").start();
    }
}
