package testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.control.init.SdkInitializer;

import demo.MainActivity;

import layaair.game.PlatformInterface.LayaPlatformCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The tests' harness: the stand-in server, the looper, and the app started the way it starts. */
public final class Sdk {
    /** Classes whose static fields of their own type (singletons) reset() nulls; one line each. */
    private static final String[] SINGLETONS = {
            "cn.m4399.operate.OperateCenter",
            "cn.m4399.operate.core.SdkEnvironment",
            "demo.sdk.UtilPay",
            "cn.m4399.operate.control.update.UpdateManager",
    };
    private static StandInServer server;

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static void await(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
    }

    /** Moves the main looper's clock on by ms in steps, letting other threads run in between. */
    public static void idleFor(long ms) {
        for (long done = 0; done < ms; done += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - done)));
            sleep(1);
        }
    }

    public static MainActivity startGame() {
        reset();
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.getApplicationInfo().sourceDir = testConfig("android_resource_apk");
        MainActivity game = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        await("the SDK's init", () -> {
            SdkInitializer init = (SdkInitializer) read(OperateCenter.getInstance(), "initManager");
            Object collector = read(OperateCenter.getInstance(), "dataCollector");
            return init != null && init.isInited() && read(collector, "gameStateExecutor") != null;
        }, 20000);
        return game;
    }

    /** Starts the game with a session kept from an earlier run: the SDK's session check signs it in. */
    public static MainActivity startGameSignedIn(String username) {
        String state = server().state.openSession(server().state.accounts.get(username));
        RuntimeEnvironment.getApplication().getSharedPreferences("device", Context.MODE_PRIVATE)
                .edit().putString("state", state).commit();
        return startGame();
    }

    /** A fresh process for the SDK: the old SDK is destroyed, singletons and the game's calls cleared. */
    public static void reset() {
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            // As on Android, where a process always has a default handler for CrashHandler to chain to.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        }
        try {
            Field center = OperateCenter.class.getDeclaredField("instance");
            center.setAccessible(true);
            if (center.get(null) != null) {
                OperateCenter.getInstance().destroy();
            }
            for (String name : SINGLETONS) {
                Class<?> type = Class.forName(name);
                for (Field f : type.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == type) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
            for (String watcher : new String[]{"GameStateWatcher.lastState", "HeartbeatTask.currentState"}) {
                String[] parts = watcher.split("\\.");
                Field f = Class.forName("cn.m4399.operate.control.collect." + parts[0]).getDeclaredField(parts[1]);
                f.setAccessible(true);
                f.set(null, "APP_DID_FINISH_LAUNCHING");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        LayaPlatformCallback.calls.clear();
    }

    public static List<String> jsCalls() {
        return new ArrayList<>(LayaPlatformCallback.calls);
    }

    /** A private field's value (tests and the harness look into the SDK's own state), null for a null target. */
    public static Object read(Object target, String name) {
        if (target == null) {
            return null;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** A value of the build's Robolectric config (com/android/tools/test_config.properties). */
    public static String testConfig(String key) {
        try (InputStream in = Sdk.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
            Properties p = new Properties();
            p.load(in);
            return p.getProperty(key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
