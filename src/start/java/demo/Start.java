package demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import cn.m4399.operate.core.SdkEnvironment;

import demo.sdk.LogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import testutil.Sdk;

/**
 * The start (README "Start"): the stand-in server, then the app from its launcher through the SDK's
 * init, printing each step and what the game receives, saving a PNG of each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class Start {
    private static final File OUT = new File(new File(Sdk.testConfig("android_resource_apk")).getParentFile(), "start");

    @Test
    public void start() throws Exception {
        step("stand-in server at " + Sdk.server().base());
        LogActivity splash = Robolectric.buildActivity(LogActivity.class).setup().get();
        step("splash demo.sdk.LogActivity shown: " + save(splash, "1-splash"));
        Sdk.idleFor(1500);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        step("splash opens " + next.getComponent().getClassName() + (splash.isFinishing() ? " and closes" : ""));
        MainActivity game = Sdk.startGame();
        SdkEnvironment env = SdkEnvironment.getInstance();
        step("SDK init finished: " + env.getGameInfo() + " on " + env.getDeviceInfo());
        step("the server was asked: " + Sdk.server().log);
        step("the game received so far: " + Sdk.jsCalls());
        step("game screen: " + save(game, "2-game"));
    }

    static void step(String text) {
        System.out.println("[start] " + text);
    }

    /** Draws the activity's window into a PNG under the build directory; answers its path. */
    static String save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        OUT.mkdirs();
        File file = new File(OUT, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
