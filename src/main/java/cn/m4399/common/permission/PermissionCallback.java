package cn.m4399.common.permission;

public abstract class PermissionCallback {
    public abstract void onGranted();

    public abstract void onDenied();

    /**
     * Denied with "don't ask again".
     */
    public void onPermanentlyDenied() {
        onDenied();
    }
}
