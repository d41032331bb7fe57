package cn.m4399.operate.ui.widget.ball;

import cn.m4399.operate.core.SdkEnvironment;

/**
 * Which one-time ball prompts a user has seen, kept in the SDK's properties as "<uid>_<prompt>".
 */
public class ClockRecord {
    private String uid;

    public ClockRecord(String uid) {
        this.uid = uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * True until the close prompt is marked shown for the current uid. Any stored value other than
     * "1" counts as not shown.
     */
    public boolean needClosePrompt() {
        return !isShown("CLOSE_PROMPT");
    }

    public void markClosePromptShown() {
        markShown("CLOSE_PROMPT");
    }

    public boolean isDropPromptShown() {
        return isShown("DROP_PROMPT");
    }

    public void markDropPromptShown() {
        markShown("DROP_PROMPT");
    }

    public boolean isRestorePromptShown() {
        return isShown("RESTORE_PROMPT");
    }

    public void markRestorePromptShown() {
        markShown("RESTORE_PROMPT");
    }

    /**
     * The key is uid + "_" + prompt, so setUid switches to another user's records. A missing key
     * falls back to "", which is not "1".
     */
    private boolean isShown(String prompt) {
        return "1".equals(SdkEnvironment.getInstance().get(uid + "_" + prompt, ""));
    }

    private void markShown(String prompt) {
        SdkEnvironment.getInstance().setProperty(uid + "_" + prompt, "1");
    }
}
