package cn.m4399.operate.control.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.UpdateApi;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Download target. A patch download sits beside it with a .patch suffix.
     */
    private final File apk = new File(app.getFilesDir(), "upgrade/upgrade.apk");

    /** FileProvider caches its roots per authority for the process; each test has a new files dir. */
    @Before
    public void newProcess() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static UpdateApi api() {
        return Sdk.server().api(UpdateApi.class);
    }

    /**
     * Blocks until the callback fires. The one-slot array is needed because a lambda may only
     * assign through an effectively final local.
     */
    private static UpgradeInfo check(Activity game) {
        UpgradeInfo[] result = new UpgradeInfo[1];
        OperateCenter.getInstance().doCheck(game, r -> result[0] = r);
        Sdk.await("the update check", () -> result[0] != null, 10000);
        return result[0];
    }

    /**
     * Records callbacks as text: "start", "current/total", "fail code" and "success". With await
     * false it returns at once, so a test can cancel the download mid-run.
     */
    private List<String> download(boolean await) {
        List<String> events = new ArrayList<>();
        OperateCenter.getInstance().doDownload(app, new OperateCenter.OnDownloadListener() {
            public void onDownloadStart() {
                events.add("start");
            }

            public void onDownloadProgress(long current, long total) {
                events.add(current + "/" + total);
            }

            public void onDownloadFail(int errorCode, String message) {
                events.add("fail " + errorCode);
            }

            public void onDownloadSuccess() {
                events.add("success");
            }
        });
        if (await) {
            // Failure is matched on the whole list's text because each fail entry carries its
            // code.
            Sdk.await("the download", () -> events.contains("success") || events.toString().contains("fail"), 10000);
        }
        return events;
    }

    private Intent installer() {
        Intent[] started = new Intent[1];
        // Polls because the installer may be started after background work. Reading takes the
        // intent off the queue.
        Sdk.await("the installer", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        return started[0];
    }

    /**
     * Makes the app appear installed from this release by pointing sourceDir at a copy of it.
     * Patches are applied to that file.
     */
    private void installFrom(String release) throws Exception {
        File installed = new File(app.getCacheDir(), "installed.apk");
        Files.write(installed.toPath(), api().files.get(release));
        app.getApplicationInfo().sourceDir = installed.getPath();
    }

    @Test
    public void checkOffersTheNewestReleaseAsAnApk() {
        UpgradeInfo info = check(Sdk.startGame());
        // For a full-apk update, both sizes equal the apk's byte length.
        int size = api().files.get("YOUR_GAME_KEY-2.apk").length;
        assertEquals(UpgradeInfo.APK_CHECK_NEED_UPDATE, info.getResultCode());
        assertEquals(UpgradeInfo.UPGRADE_TYPE_APK, info.getUpgradeType());
        assertEquals("1.1/2/新增关卡，修复支付问题/2024-04-15", info.getVersionName() + "/" + info.getVersionCode()
                + "/" + info.getUpgradeMsg() + "/" + info.getUpgradeTime());
        assertEquals(size + "/" + size, info.getUpgradeSize() + "/" + info.getNewApkSize());
        assertTrue(info.isCompel());
        assertFalse(info.haveLocalSrc());
    }

    @Test
    public void newestVersionHasNoUpdateAndNothingToDownload() {
        // Before the SDK is configured, doCheck gives no answer at all.
        Sdk.reset();
        List<UpgradeInfo> unconfigured = new ArrayList<>();
        OperateCenter.getInstance().doCheck(app, unconfigured::add);
        Sdk.idleFor(200);
        assertTrue(unconfigured.isEmpty());

        // Version code 2 matches the newest release, so there is no update. The download then
        // fails with 54 and reports no start.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertEquals(UpgradeInfo.APK_CHECK_NO_UPDATE, check(Sdk.startGame()).getResultCode());
        assertEquals("[fail 54]", download(true).toString());
    }

    @Test
    public void autoUpdateGameInstallsByItselfAndRefusesTheGamesCheck() throws Exception {
        JSONObject game = Sdk.server().state.game("YOUR_GAME_KEY").getJSONObject("game");
        // This is shared server state, so it is turned off again in finally; otherwise later tests
        // would install by themselves.
        game.put("auto_update_adapted", true);
        try {
            Activity activity = Sdk.startGame();
            assertEquals("content://com.hf.tank.m4399.operate.FileProvider/upgrade/upgrade.apk", installer().getDataString());
            // Once the SDK updates by itself, the game's own check is answered as invalid.
            assertEquals(UpgradeInfo.APK_CHECK_INVALID_CHECK, check(activity).getResultCode());
        } finally {
            game.put("auto_update_adapted", false);
        }
    }

    @Test
    public void downloadedApkGoesStraightToTheInstaller() throws Exception {
        Activity game = Sdk.startGame();
        check(game);
        byte[] v2 = api().files.get("YOUR_GAME_KEY-2.apk");
        List<String> events = download(true);
        assertEquals("start", events.get(0));
        assertTrue(events.contains(v2.length + "/" + v2.length));
        assertEquals("success", events.get(events.size() - 1));
        assertArrayEquals(v2, Files.readAllBytes(apk.toPath()));

        OperateCenter.getInstance().doInstall(game);
        Intent intent = installer();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("content://com.hf.tank.m4399.operate.FileProvider/upgrade/upgrade.apk", intent.getDataString());
        // The read grant lets the installer open the FileProvider content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
    }

    @Test
    public void interruptedDownloadResumesWithARangeRequest() throws Exception {
        Activity game = Sdk.startGame();
        check(game);
        download(true);
        // Truncating the file to 100 bytes fakes an interrupted download. The next request must
        // ask only for bytes 100 onward, and the result must still match the release.
        new RandomAccessFile(apk, "rw").setLength(100);
        api().ranges.clear();
        assertTrue(download(true).contains("success"));
        assertEquals("[bytes=100-]", api().ranges.toString());
        assertArrayEquals(api().files.get("YOUR_GAME_KEY-2.apk"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void wholeDownloadFailingItsMd5IsReportedAndRemoved() throws Exception {
        Activity game = Sdk.startGame();
        check(game);
        download(true);
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // Overwrites the first byte. The next check must reject the file by MD5 and delete it.
            file.write('X');
        }
        assertEquals(UpgradeInfo.APK_CHECK_APK_MD5, check(game).getResultCode());
        assertFalse(apk.exists());
    }

    @Test
    public void serverErrorFailsTheDownloadWithItsStatus() {
        check(Sdk.startGame());
        // Removing the file makes the server answer 404. It is put back in finally because the map
        // is shared.
        byte[] v2 = api().files.remove("YOUR_GAME_KEY-2.apk");
        try {
            assertEquals("[start, fail 404]", download(true).toString());
        } finally {
            api().files.put("YOUR_GAME_KEY-2.apk", v2);
        }
    }

    @Test
    public void patchIsAppliedToTheInstalledApkAndInstalled() throws Exception {
        Activity game = Sdk.startGame();
        installFrom("YOUR_GAME_KEY-1.apk");
        UpgradeInfo info = check(game);
        assertEquals(UpgradeInfo.UPGRADE_TYPE_PATCH, info.getUpgradeType());
        assertEquals(String.valueOf(api().files.get("YOUR_GAME_KEY-1-2.patch").length), info.getUpgradeSize());
        download(true);
        // A patch download keeps the .patch file. doInstall builds the apk from it and the
        // installed apk.
        assertTrue(new File(apk.getPath() + ".patch").exists());

        OperateCenter.getInstance().doInstall(game);
        assertEquals("content://com.hf.tank.m4399.operate.FileProvider/upgrade/upgrade.apk", installer().getDataString());
        assertArrayEquals(api().files.get("YOUR_GAME_KEY-2.apk"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void patchedApkFailingItsMd5IsNotInstalled() throws Exception {
        Activity game = Sdk.startGame();
        installFrom("YOUR_GAME_KEY-1.apk");
        check(game);
        download(true);
        // Swaps the installed base after the download, so the patched result fails MD5. Both files
        // must then be removed and no installer started.
        installFrom("YOUR_GAME_KEY-2.apk");
        OperateCenter.getInstance().doInstall(game);
        Sdk.await("the cleanup", () -> !new File(apk.getPath() + ".patch").exists(), 10000);
        assertFalse(apk.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void destroyCancelsARunningDownload() {
        check(Sdk.startGame());
        List<String> events = download(false);
        // Destroyed before any callback runs, so not even start is reported.
        OperateCenter.getInstance().destroy();
        Sdk.idleFor(500);
        assertTrue(events.isEmpty());
    }
}
