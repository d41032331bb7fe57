package cn.m4399.common;

/**
 * Outcome of an SDK operation: a code, whether it succeeded and a message.
 */
public class ApiResult {
    private final int code;
    private final boolean success;
    private final String message;

    /**
     * Only the success flag decides the outcome; code and message are kept as given, with no check
     * that they agree.
     */
    public ApiResult(int code, boolean success, String message) {
        this.code = code;
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ApiResult [code=" + code + ", success=" + success + ", message=" + message + "]";
    }
}
