package cn.m4399.common;

/**
 * Receives the outcome of one SDK operation as an ApiResult.
 */
public interface ResultCallback {
    void onResult(ApiResult result);
}
