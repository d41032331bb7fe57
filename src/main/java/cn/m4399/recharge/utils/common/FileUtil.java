package cn.m4399.recharge.utils.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    public static void writeString(File file, String text) {
        // false truncates the file; try-with-resources closes the stream even when the write
        // fails.
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Errors are logged, not thrown; no format arguments are passed, so a % in the text is
            // logged as-is.
            Logger.error("Write file failed: " + file + ", " + e.getMessage());
        }
    }

    public static void chmod(File file, String mode) {
        try {
            // Mode and path are passed as separate arguments with no shell; the call waits for the
            // process but ignores its exit status.
            Runtime.getRuntime().exec(new String[]{"chmod", mode, file.getAbsolutePath()}).waitFor();
        } catch (Exception e) {
            Logger.error("chmod failed: " + file + ", " + e.getMessage());
        }
    }
}
