/*
 * Computes the MD5 of a file as a lowercase hex string. It returns null when the file is absent or
 * a read fails. Reading through a DigestInputStream feeds every byte into the digest, and toHex
 * formats the final value.
 */
package cn.m4399.operate.notice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileDigest {

    public static String hexDigest(File file) {
        DigestInputStream inputStream = null;
        MessageDigest digest = null;
        if (null == file || !file.exists() || !file.isFile()) {
            return null;
        }
        try {
            digest = MessageDigest.getInstance("MD5");
            inputStream = new DigestInputStream(new FileInputStream(file), digest);

            byte[] buffer = new byte[1024];
            // Reading to the end of the stream is all that is needed, because the
            // DigestInputStream updates the digest as a side effect.
            while (inputStream.read(buffer) != -1) {
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // A null digest makes toHex return null instead of a hash of a partial read.
            digest = null;
        } catch (Exception e) {
            e.printStackTrace();
            digest = null;
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return toHex(digest);
    }

    private static String toHex(MessageDigest digest) {
        if (null == digest) {
            return null;
        }
        byte[] bytes = digest.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Pads single-digit bytes. 0x0A gives "a", which is written as "0a", while -1 masked
            // with 0xFF gives 255, written as "ff". The 16 MD5 bytes therefore always yield 32
            // characters.
            if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                sb.append("0").append(Integer.toHexString(0xFF & bytes[i]));
            } else {
                sb.append(Integer.toHexString(0xFF & bytes[i]));
            }
        }
        return sb.toString();
    }
}
