/*
 * Reads a channel id from the entry names of the installed package archive on a background thread,
 * then stores it in the game info on the main thread. doInBackground does the scan, and
 * onPostExecute hands the result to saveChannel. The result is an empty string when nothing
 * matches or the archive can't be read.
 */
package cn.m4399.operate.control.init;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import cn.m4399.operate.core.SdkEnvironment;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ChannelIdTask extends AsyncTask<String, Void, String> {

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        return getChannelId(params);
    }

    @Override
    protected void onPostExecute(String result) {
        saveChannel(result);
    }

    /**
     * Scans the zip at sourceDir in order and uses the first directory entry of size 0 that
     * contains the marker path. Example: a matching name ending in "_abc/", with no other
     * underscore, gives "abc".
     */
    protected String getChannelId(String... params) {
        String channelId = "";
        try {
            Context context = SdkEnvironment.getInstance().getAppContext();
            ApplicationInfo appinfo = context.getApplicationInfo();
            String sourceDir = null;
            if (appinfo != null) {
                sourceDir = appinfo.sourceDir;
                ZipFile zipfile = new ZipFile(sourceDir);
                Enumeration<?> entries = zipfile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = ((ZipEntry) entries.nextElement());
                    String entryName = entry.getName();
                    // The channel id is the part of the assets/m4399 directory name after the first '_'.
                    if (entry.isDirectory() && entry.getSize() == 0 && entryName.contains("assets/m4399")) {
                        channelId = entryName.substring(
                                entryName.indexOf('_') + 1,
                                entryName.lastIndexOf("/"));
                        break;
                    }
                }
                zipfile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays "" when appinfo is null, when no entry matches, or when opening or reading the
        // archive throws.
        return channelId;
    }

    /**
     * Runs on the main thread through onPostExecute and overwrites the stored channel id even when
     * the result is empty.
     */
    protected void saveChannel(String channelId) {
        super.onPostExecute(channelId);
        SdkEnvironment.getInstance().getGameInfo().setChannelId(channelId);
    }

}
