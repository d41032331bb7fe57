package cn.m4399.recharge.model.callback;

/**
 * Events of a pay page: its result URL was reached, it gave a result, or the player left it.
 */
public interface PayPageListener {
    void onUrlCaptured(String url);

    void onResult(int code, String msg);

    /**
     * Called when the player leaves the page without giving a result.
     */
    void onLeaveWap();
}
