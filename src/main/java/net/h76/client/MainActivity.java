/*
 * Builds the client's whole screen in code and runs the login, exit-IP choice and VPN connect flow
 * from it. Every label and button created through createTextView or createButton keeps its
 * untranslated Chinese key as its tag, so translateViews can re-render them when the language
 * changes. Network work such as login and proxy fetching runs as app.tunnel tasks on the
 * single-thread workExecutor, and those tasks receive this activity. The busy, connecting,
 * vpnAllowed and limitReached flags hold the UI state, which updateButtons turns into enabled
 * states. Connection status comes from TunnelService's static fields, and a StatusPollTask posted
 * to mainHandler keeps the screen in step while the activity is resumed.
 */
package net.h76.client;

import app.tunnel.ActionClickListener;
import app.tunnel.CredentialStore;
import app.tunnel.LanguageSelectListener;
import app.tunnel.Localizer;
import app.tunnel.LoginTask;
import app.tunnel.ProxyFetchTask;
import app.tunnel.StatusPollTask;
import app.tunnel.UpdateChecker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobile.Engine;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request code for the VPN consent result; onActivityResult reacts only to results that carry
     * this code.
     */
    public static final int REQUEST_VPN = 76;
    /**
     * Spinner position of the "请选择出口 IP" placeholder row; getSelectedExitId turns it into id 0,
     * meaning no exit is chosen.
     */
    public static final int NO_SELECTION = 0;

    /**
     * With a single thread, login and proxy-fetch tasks run one at a time in the order they were
     * submitted.
     */
    public final ExecutorService workExecutor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public EditText serverInput;
    public EditText accountInput;
    public EditText passwordInput;
    public Button loginButton;
    public Button connectButton;
    public Button disconnectButton;
    public Button refreshButton;
    public Button logoutButton;
    public TextView trafficText;
    public TextView statusText;
    public TextView userLabel;
    public Spinner exitIpSpinner;
    public LinearLayout contentLayout;
    public LinearLayout loginPanel;
    public LinearLayout connectPanel;
    public CredentialStore loginStore;
    public final ArrayList<String> languageItems = new ArrayList<>();
    public Spinner languageSpinner;
    public Button updateButton;

    /**
     * Runs parallel to the exitIpSpinner rows: index 0 is the placeholder and holds 0, and index i
     * holds the id for row i. A length of 0 or 1 means there is no real exit, so updateButtons
     * keeps Connect disabled.
     */
    public long[] exitIpIds = new long[0];
    /**
     * Set to true just before work is handed to workExecutor; while it is set, startLogin returns
     * early and most buttons stay disabled.
     */
    public boolean busy;
    public boolean connecting;
    public boolean vpnAllowed;
    public boolean limitReached;
    public boolean updatePending;
    public boolean releaseCheckRunning;
    /**
     * elapsedRealtime in milliseconds when the last release check started; 0 means no check has
     * run yet.
     */
    public long lastReleaseCheck;
    public long lastStatsTime;
    public JSONObject loginInfo;

    public final StatusPollTask statusRefresher = new StatusPollTask(this, 0);

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps the window out of screenshots, screen recordings and the recent-apps
        // thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Release builds refuse to run while a debugger is attached.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0
                && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
            finish();
            return;
        }
        loginStore = new CredentialStore(this);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.rgb(246, 247, 251));
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(28), dp(40), dp(28), dp(40));
        scrollView.addView(contentLayout);
        setContentView(scrollView);

        TextView title = createTextView("红旗流 · Red Flag Flow", 24, Color.rgb(237, 35, 70));
        contentLayout.addView(title);
        contentLayout.addView(createTextView("PRIVATE NETWORK · 私密连接", 12, Color.rgb(120, 131, 151)));

        loginPanel = new LinearLayout(this);
        loginPanel.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(loginPanel);

        TextView loginTitle = createTextView("登录账号", 24, Color.rgb(28, 41, 69));
        loginPanel.addView(loginTitle);

        // The "public-config" preferences hold the server address and language choice. The stored
        // "pin" entry is removed on every launch, so it never outlives a single start.
        SharedPreferences prefs = getSharedPreferences("public-config", MODE_PRIVATE);
        serverInput = addInputField(loginPanel, "服务器地址", prefs.getString("server", "https://www.vpnportal.example"), false);
        prefs.edit().remove("pin").apply();
        accountInput = addInputField(loginPanel, "账号", "", false);
        passwordInput = addInputField(loginPanel, "密码", "", true);

        loginButton = createButton(loginPanel, "登录");
        createButton(loginPanel, "注册账号").setOnClickListener(new ActionClickListener(0, this));

        contentLayout.addView(createTextView("语言", 12, Color.rgb(120, 131, 151)));
        languageSpinner = new Spinner(this);
        languageItems.add(Localizer.translateKey(this, "自动"));
        languageItems.addAll(Arrays.asList(Localizer.languageNames));
        languageSpinner.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, languageItems));
        // indexOf returns -1 for "auto" or an unknown code, and the +1 turns that into row 0, the
        // "自动" row. A known code at index k maps to row k+1 because that row is prepended.
        int savedIndex = Arrays.asList(Localizer.languageCodes).indexOf(
                getSharedPreferences("public-config", MODE_PRIVATE).getString("language", "auto")) + 1;
        languageSpinner.setSelection(savedIndex);
        contentLayout.addView(languageSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        languageSpinner.setOnItemSelectedListener(new LanguageSelectListener(this));

        connectPanel = new LinearLayout(this);
        connectPanel.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(connectPanel);

        userLabel = createTextView("选择出口 IP", 24, Color.rgb(28, 41, 69));
        // Clearing the tag that createTextView set makes translateViews skip this view. Its text
        // mixes in live data, so refreshLanguage and other code rebuild it directly.
        userLabel.setTag(null);
        connectPanel.addView(userLabel);
        trafficText = createTextView("正在读取服务端用量…", 16, Color.rgb(120, 131, 151));
        trafficText.setTag(null);
        connectPanel.addView(trafficText);
        connectPanel.addView(createTextView("流量 = 上传 + 下载；流量与并发均按账号所有设备合计，约 2 秒刷新。", 12, Color.GRAY));

        exitIpSpinner = new Spinner(this);
        connectPanel.addView(exitIpSpinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)));

        connectButton = createButton(connectPanel, "连接 VPN");
        disconnectButton = createButton(connectPanel, "断开连接");
        refreshButton = createButton(connectPanel, "刷新出口和用量");
        createButton(connectPanel, "USDT 充值").setOnClickListener(new ActionClickListener(1, this));
        logoutButton = createButton(connectPanel, "退出登录");

        statusText = createTextView(TunnelService.statusMessage, 15, Color.rgb(237, 35, 70));
        statusText.setTag(null);
        contentLayout.addView(statusText);
        contentLayout.addView(createTextView(
                "需要持续阻止断线直连时，请在系统 VPN 设置开启“始终开启 VPN”和“阻止未使用 VPN 的连接”。",
                12, Color.GRAY));

        // A zero-height view with weight 1 takes up the spare height that fillViewport provides,
        // so the update button and version line sit at the bottom when the content is short.
        contentLayout.addView(new View(this), new LinearLayout.LayoutParams(
                1, 0, 1));
        updateButton = createButton(contentLayout, "客户端更新");
        updateButton.setVisibility(View.GONE);
        updateButton.setOnClickListener(new ActionClickListener(2, this));
        TextView version = createTextView("v1.7.0", 12, Color.GRAY);
        version.setTag(null);
        version.setGravity(Gravity.CENTER);
        contentLayout.addView(version);

        // The screen starts in the logged-out layout, and refreshLanguage then translates every
        // tagged view. The buttons created above get their click listeners here, with
        // ActionClickListener codes 3 to 7.
        setLoggedInView(false);
        refreshLanguage();
        loginButton.setOnClickListener(new ActionClickListener(3, this));
        connectButton.setOnClickListener(new ActionClickListener(4, this));
        disconnectButton.setOnClickListener(new ActionClickListener(5, this));
        refreshButton.setOnClickListener(new ActionClickListener(6, this));
        logoutButton.setOnClickListener(new ActionClickListener(7, this));

        // If a stored login fails to load, the whole "remember-login" file is wiped with a
        // synchronous commit, so the broken record is not tried again on the next launch.
        try {
            loginInfo = loginStore.loadCredentials();
        } catch (Exception err) {
            loginStore.appContext.getSharedPreferences("remember-login", MODE_PRIVATE).edit().clear().commit();
            showStatus("保存的登录信息已失效，请重新登录");
        }

        if (loginInfo != null) {
            serverInput.setText(loginInfo.optString("server"));
            accountInput.setText(loginInfo.optString("user"));
            setLoggedInView(true);
            // When the service and its engine are already alive, the tunnel is running, so no
            // login is needed: the VPN is marked allowed and the exit list is reloaded through the
            // running engine. Otherwise startLogin re-authenticates. startLogin itself also
            // returns early while the service instance exists.
            if (TunnelService.engine != null && TunnelService.instance != null) {
                vpnAllowed = true;
                Engine engine = TunnelService.engine;
                busy = true;
                workExecutor.execute(new ProxyFetchTask(this, engine, 0));
            } else {
                startLogin(false);
            }
        }
        // Android 13 and later need the runtime POST_NOTIFICATIONS grant for the
        // foreground-service notification to show. The result for request code 77 is not handled
        // in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 77);
        }
    }

    /**
     * Adds a label and a single-line field to the parent. The field is forced left-to-right so
     * addresses and passwords keep their order even when refreshLanguage flips the layout to
     * right-to-left for Arabic. The field is also excluded from autofill.
     */
    public final EditText addInputField(LinearLayout parent, String labelText, String value, boolean password) {
        parent.addView(createTextView(labelText, 12, Color.rgb(120, 131, 151)));
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        input.setTextDirection(View.TEXT_DIRECTION_LTR);
        input.setTextColor(Color.rgb(28, 41, 69));
        input.setTextSize(14);
        // The password variation masks the input, while the other fields get NO_SUGGESTIONS so the
        // keyboard does not offer completions for server addresses and account names.
        input.setInputType(InputType.TYPE_CLASS_TEXT | (password
                ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        input.setText(value);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        parent.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)));
        return input;
    }

    /**
     * The tag keeps the untranslated key, which serves both translation and colour. The switch
     * picks the colour from that key rather than the shown text, so a button keeps its colour in
     * every language. In the ColorStateList the first matching state set wins: {-state_enabled}
     * matches disabled buttons and the empty set matches everything else.
     */
    public final Button createButton(LinearLayout parent, String text) {
        Button button = new Button(this);
        button.setTag(text);
        button.setText(Localizer.translateKey(this, text));
        button.setTextColor(Color.WHITE);
        int darkRed = Color.rgb(190, 18, 60);
        int darkGreen = Color.rgb(21, 128, 61);
        int gray = Color.rgb(71, 85, 105);
        int orange = Color.rgb(180, 83, 9);
        int traditionalBlue = Color.rgb(29, 78, 216);
        int disabled = Color.rgb(148, 163, 184);
        button.setBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{disabled, switch (text) {
                    case "登录", "连接", "连接 VPN" -> darkRed;
                    case "关闭", "复制地址" -> gray;
                    case "断开", "断开连接", "退出登录" -> orange;
                    case "USDT 充值", "购买套餐", "创建充值订单", "创建锁价订单" -> darkGreen;
                    default -> traditionalBlue;
                }}
        ));
        // Every button spans the full width of its parent.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
        params.topMargin = dp(18);
        parent.addView(button, params);
        return button;
    }

    public final TextView createTextView(String text, int sizeSp, int color) {
        TextView view = new TextView(this);
        view.setTag(text);
        view.setText(Localizer.translateKey(this, text));
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(0, dp(12), 0, dp(12));
        return view;
    }

    /**
     * Multiplies by the screen density and truncates. For example, at density 2.75, dp(28) gives
     * 77 pixels.
     */
    public final int dp(int value) {
        return (int) (getResources().getDisplayMetrics().density * value);
    }

    /**
     * Walks the view tree recursively. Any TextView, including Button, whose tag is a String is
     * re-rendered from that key; views with a null tag keep their text.
     */
    public final void translateViews(View view) {
        if (view instanceof TextView textView && textView.getTag() instanceof String key) {
            textView.setText(Localizer.translateKey(this, key));
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                translateViews(group.getChildAt(i));
            }
        }
    }

    public final void refreshLanguage() {
        languageItems.set(0, Localizer.translateKey(this, "自动"));
        ((ArrayAdapter<?>) languageSpinner.getAdapter()).notifyDataSetChanged();
        // Only Arabic flips the content to right-to-left; every other language uses left-to-right.
        contentLayout.setLayoutDirection(Localizer.getCurrentLanguage(this).equals("ar")
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        translateViews(contentLayout);
        statusText.setText(Localizer.translate(this, TunnelService.statusMessage));
        userLabel.setText((loginInfo == null ? "" : loginInfo.optString("user") + " · ")
                + Localizer.translateKey(this, "选择出口 IP"));
        // The traffic text is rebuilt from the engine's stats JSON. If parsing fails, the old text
        // stays.
        if (TunnelService.engine != null) {
            try {
                updateTrafficStats(new JSONObject(TunnelService.engine.stats()));
            } catch (Exception ignored) {
            }
        } else {
            trafficText.setText(Localizer.translateKey(this, "正在读取服务端用量…"));
        }
        // Rebuilds the exit list with a translated placeholder and copies the other rows ("IP ·
        // latency ms") as they are. Because the row order does not change, exitIpIds still matches
        // and the previous position is restored.
        if (exitIpSpinner.getAdapter() instanceof ArrayAdapter<?> adapter && adapter.getCount() > 0) {
            int position = exitIpSpinner.getSelectedItemPosition();
            ArrayList<String> items = new ArrayList<>();
            items.add(Localizer.translateKey(this, "请选择出口 IP"));
            for (int i = 1; i < exitIpSpinner.getAdapter().getCount(); i++) {
                items.add(String.valueOf(exitIpSpinner.getAdapter().getItem(i)));
            }
            exitIpSpinner.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, items));
            exitIpSpinner.setSelection(position);
        }
    }

    public final void setLoggedInView(boolean loggedIn) {
        loginPanel.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        connectPanel.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (loggedIn && loginInfo != null) {
            userLabel.setText(loginInfo.optString("user") + " · "
                    + Localizer.translateKey(this, "选择出口 IP"));
        }
        updateButtons();
    }

    /**
     * Logs in again using the saved loginInfo, not the input fields. It does nothing if no login
     * is saved, work is pending, or the tunnel is running. The current exit id is passed on to
     * LoginTask.
     */
    public final void startLogin(boolean automatic) {
        if (loginInfo == null || busy || TunnelService.instance != null) {
            return;
        }
        String server = loginInfo.optString("server");
        String account = loginInfo.optString("user");
        String password = loginInfo.optString("password");
        busy = true;
        vpnAllowed = false;
        updateButtons();
        TunnelService.statusMessage = "正在验证登录状态…";
        workExecutor.execute(new LoginTask(this, server, account, password, false,
                getSelectedExitId(), automatic));
    }

    /**
     * Connect needs all of these: VPN allowed, quota not exhausted, no pending work, not
     * connecting, tunnel down, and at least one real exit (length > 1, because index 0 is the
     * placeholder). Disconnect depends only on whether the service is running.
     */
    public final void updateButtons() {
        boolean running = TunnelService.instance != null;
        loginButton.setEnabled(!busy);
        connectButton.setEnabled(vpnAllowed && !limitReached && !busy && !connecting && !running
                && exitIpIds.length > 1);
        disconnectButton.setEnabled(running);
        exitIpSpinner.setEnabled(!busy && !connecting && !running);
        refreshButton.setEnabled(!busy && !connecting && !running);
        logoutButton.setEnabled(!busy && !connecting && !running);
    }

    /**
     * Any position outside 1..length-1 gives 0. This covers the placeholder,
     * AdapterView.INVALID_POSITION (-1), and a spinner that has more rows than ids.
     */
    public final long getSelectedExitId() {
        int position = exitIpSpinner.getSelectedItemPosition();
        return position > 0 && position < exitIpIds.length ? exitIpIds[position] : 0L;
    }

    /**
     * Example: proxies with ids 5 and 9 and previous 9 give ids {0,5,9}, three rows, and selected
     * = 2. If previous is not found, the placeholder stays selected. If ids repeat, the last match
     * wins.
     */
    public final void populateExitIps(JSONArray proxies, long previous) {
        long[] ids = new long[proxies.length() + 1];
        ArrayList<String> items = new ArrayList<>();
        items.add(Localizer.translateKey(this, "请选择出口 IP"));
        int selected = NO_SELECTION;
        for (int i = 0; i < proxies.length(); i++) {
            JSONObject item = proxies.optJSONObject(i);
            ids[i + 1] = item.optLong("id");
            items.add(item.optString("ip") + " · " + item.optLong("latency_ms") + " ms");
            if (ids[i + 1] == previous) {
                selected = i + 1;
            }
        }
        exitIpIds = ids;
        exitIpSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items));
        exitIpSpinner.setSelection(selected);
    }

    /**
     * With no exit selected, startTunnel clears connecting so Connect can be enabled again.
     * Otherwise it starts TunnelService as a foreground service with the "proxy" extra, and that
     * service's onStartCommand calls startForeground as required.
     */
    public final void startTunnel() {
        long proxyId = getSelectedExitId();
        if (proxyId == 0) {
            connecting = false;
            return;
        }
        TunnelService.statusMessage = "正在连接…";
        startForegroundService(new Intent(this, TunnelService.class).putExtra("proxy", proxyId));
    }

    /**
     * A null message becomes the generic failure text. The UI refresh goes through runOnUiThread,
     * so worker threads can call this method.
     */
    public final void showStatus(String message) {
        TunnelService.statusMessage = message == null ? "操作失败，请重试" : message;
        runOnUiThread(new UpdateChecker(this, 0));
    }

    @Override
    public final void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Consent granted starts the tunnel. Consent refused clears connecting and shows the
        // permission message.
        if (code == REQUEST_VPN && result == RESULT_OK) {
            startTunnel();
        } else if (code == REQUEST_VPN) {
            connecting = false;
            showStatus("需要允许 VPN 连接");
        }
    }

    @Override
    public final void onDestroy() {
        // shutdown lets tasks that are already queued finish but accepts no new ones.
        workExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Status polling runs only while the activity is resumed; onPause removes the callback.
        mainHandler.post(statusRefresher);
        // The release check runs at most once per 60 seconds and never while another is running.
        // The time is recorded at the start, so a failed check also waits a minute. It runs on its
        // own thread, so it never waits behind login tasks.
        if (!releaseCheckRunning && (lastReleaseCheck == 0
                || SystemClock.elapsedRealtime() - lastReleaseCheck >= 60_000)) {
            releaseCheckRunning = true;
            lastReleaseCheck = SystemClock.elapsedRealtime();
            new Thread(new UpdateChecker(this, 3), "release-check").start();
        }
    }

    @Override
    public final void onPause() {
        mainHandler.removeCallbacks(statusRefresher);
        super.onPause();
    }

    /**
     * Bytes are shown in decimal gigabytes with three decimals, in the current language's locale.
     * For example, 1,234,567,890 bytes shows as "1.235 GB". Remaining is clamped at 0: used 6e9
     * with a limit of 5e9 gives 0. Missing keys read as 0, so a missing limit also counts as
     * exhausted.
     */
    public final void updateTrafficStats(JSONObject stats) {
        long used = stats.optLong("traffic_used_bytes");
        long requestedLimit = stats.optLong("traffic_limit_bytes");
        long remaining = Math.max(0, requestedLimit - used);
        String active = stats.isNull("concurrency_active") ? "--"
                : String.valueOf(stats.optInt("concurrency_active"));
        Locale locale = Locale.forLanguageTag(Localizer.getCurrentLanguage(this));
        trafficText.setText(Localizer.translateKey(this, "当前使用量") + ": "
                + String.format(locale, "%.3f GB", used / 1_000_000_000D) + "\n"
                + Localizer.translateKey(this, "总流量额度") + ": "
                + String.format(locale, "%.3f GB", requestedLimit / 1_000_000_000D) + "\n"
                + Localizer.translateKey(this, "剩余使用量") + ": "
                + String.format(locale, "%.3f GB", remaining / 1_000_000_000D) + "\n"
                + Localizer.translateKey(this, "当前并发") + ": " + active + " / "
                + Localizer.translateKey(this, "并发上限") + ": " + stats.optInt("concurrency_limit")
                + "\nVIP" + stats.optInt("vip_level") + " · "
                + Localizer.translateKey(this, "服务端统计"));
        boolean wasLimited = limitReached;
        // The limit counts as reached when the quota is used up or the server sends a non-empty
        // service_error.
        limitReached = remaining == 0 || !stats.optString("service_error", "").isEmpty();
        // When the limit clears while the engine is running and no work is pending, the exit list
        // is fetched again. Connect is disabled directly here because updateButtons may not run
        // after this call.
        if (wasLimited && !limitReached && TunnelService.engine != null && !busy) {
            Engine engine = TunnelService.engine;
            busy = true;
            workExecutor.execute(new ProxyFetchTask(this, engine, 0));
        }
        if (limitReached) {
            connectButton.setEnabled(false);
        }
    }
}
