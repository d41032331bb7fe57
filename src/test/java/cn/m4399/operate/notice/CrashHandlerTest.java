package cn.m4399.operate.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import cn.m4399.operate.core.SdkEnvironment;
import demo.MainActivity;
import org.robolectric.Robolectric;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private static File[] crashFiles() {
        // listFiles gives null when the directory does not exist yet; that is read as no files.
        // Sorting by name lets the last entry be taken as the newest.
        File[] files = new File(CrashHandler.LOG_DIR).listFiles((dir, name) -> name.startsWith("m4399OperateSDK-crash-"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    @Test
    public void writesACrashFileOnlyForTheSdksOwnCrashes() throws Exception {
        Sdk.startGame();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        int before = crashFiles().length;

        RuntimeException gameCrash = new RuntimeException("game");
        // The trace's only frame is in the game's code, so the handler must write no file for it.
        gameCrash.setStackTrace(new StackTraceElement[]{new StackTraceElement("demo.Game", "run", "Game.java", 1)});
        handler.uncaughtException(Thread.currentThread(), gameCrash);
        assertEquals(before, crashFiles().length);

        // Created here, its trace runs through cn.m4399 frames, so it counts as the SDK's own
        // crash.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File[] files = crashFiles();
        assertEquals(before + 1, files.length);
        String report = new String(Files.readAllBytes(files[files.length - 1].toPath()), "UTF-8");
        // The game key appears as its own key=value line.
        assertTrue(report.contains("app_game_key=" + SdkEnvironment.getInstance().getGameInfo().getGameKey() + "\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void writesTheCrashFileBeforeTheSdkHasItsInfo() throws Exception {
        Sdk.reset();
        // READ_PHONE_STATE not granted: the SDK waits for it before its device, game and user info
        Robolectric.buildActivity(MainActivity.class).setup();
        // The file must be written even before device or game info exists, and it then starts with
        // the exception itself.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("early"));
        File[] files = crashFiles();
        String report = new String(Files.readAllBytes(files[files.length - 1].toPath()), "UTF-8");
        assertTrue(report.startsWith("java.lang.IllegalStateException: early"));
    }
}
