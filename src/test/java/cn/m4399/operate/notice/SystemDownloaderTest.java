package cn.m4399.operate.notice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.m4399.recharge.utils.common.ResourceUtils;
import testutil.Sdk;

@RunWith(RobolectricTestRunner.class)
public class SystemDownloaderTest {

    @Test
    public void downloadQueuesTheFileInDownloadsOrSaysThereIsNoStorage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ResourceUtils is initialised so the toast strings can be resolved.
        ResourceUtils.init(activity);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        String url = Sdk.server().base() + "/files/game.apk";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With storage mounted, exactly one request is queued for the exact URL, and a toast says
        // the download has started.
        SystemDownloader.download(activity, url);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(url, shadowOf(downloads.getRequest(0)).getUri().toString());
        assertEquals("已开始下载，可在通知栏查看进度", ShadowToast.getTextOfLatestToast());

        // With storage unmounted, no new request is queued (the count stays 1) and the no-storage
        // toast shows instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        SystemDownloader.download(activity, url);
        assertEquals(1, downloads.getRequestCount());
        assertEquals("没有可用的存储空间，无法下载", ShadowToast.getTextOfLatestToast());
    }
}
