package cn.m4399.operate.control.update;

/**
 * bspatch (BSDIFF40 patches) in libm4399OperateSDKNative, which SdkInitializer loads.
 */
public class BSpatch {
    /**
     * Call only after the native library is loaded; otherwise the call throws
     * UnsatisfiedLinkError.
     */
    public static native int applyPatch(String oldApk, String patchFile, String newApk);
}
