package net.h76.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import app.tunnel.Localizer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.ShadowEngine;

/**
 * Tests start behind the integrity check: SignedBuild, a shadow that only tests use, stands for a release build whose
 * signature passes. Each test gets its own copy of the engine's data, in Chinese, the language of the keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.SignedBuild.class, instrumentedPackages = "app.tunnel")
public abstract class AppTest {
    @Implements(value = Localizer.class, isInAndroidSdk = false)
    public static class SignedBuild {
        @Implementation
        protected static void verifySignature(Context context) {
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected JSONObject data;
    private Path dataFile;

    @Before
    public void resetHost() throws Exception {
        TunnelService.engine = null;
        TunnelService.instance = null;
        TunnelService.statusMessage = "未连接";
        ShadowEngine.wallets.clear();
        data = new JSONObject(Files.readString(Path.of("stubs/engine-data.json")));
        dataFile = temp.newFile("engine-data.json").toPath();
        saveData();
        System.setProperty("h76.engine.data", dataFile.toString());
        prefs("public-config").edit().putString("language", "zh").commit();
    }

    protected void saveData() throws Exception {
        Files.writeString(dataFile, data.toString(), StandardCharsets.UTF_8);
    }

    protected JSONObject account() throws Exception {
        return data.getJSONArray("accounts").getJSONObject(0);
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the worker finish what it was handed and the main looper run what that posted. */
    protected static void settle(ExecutorService worker) throws Exception {
        for (int i = 0; i < 3; i++) {
            worker.submit(() -> { }).get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the given time pass on the main looper, the status ticks included. */
    protected static void pass(MainActivity activity, Duration time) throws Exception {
        for (long second = 0; second < time.getSeconds(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle(activity.workExecutor);
        }
    }

    protected static MainActivity logIn(String account, String password) throws Exception {
        MainActivity activity = launch();
        activity.accountInput.setText(account);
        activity.passwordInput.setText(password);
        activity.loginButton.performClick();
        settle(activity.workExecutor);
        return activity;
    }

    /** The status line as the next tick shows it. */
    protected static String status(MainActivity activity) throws Exception {
        pass(activity, Duration.ofSeconds(1));
        return activity.statusText.getText().toString();
    }

    protected static List<String> rows(Spinner spinner) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** The view under root whose tag is the given untranslated key. */
    protected static View tagged(View root, String key) {
        return views(root, View.class).stream().filter(view -> key.equals(view.getTag())).findFirst().orElseThrow();
    }

    /** The views under root of the given class, in layout order. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
