package cn.m4399.operate;

import android.content.Context;

import cn.m4399.operate.core.SdkEnvironment;

/**
 * Description : sdk配置管理
 */
public class OperateCenterConfig {
    /**
     * Immutable snapshot of the Builder's values. It has no setters, so changes require a new
     * build.
     */
    private boolean debugEnabled;

    private int orientation;

    private boolean supportExcess;

    private String gameKey;

    //set popwindow
    private PopLogoStyle popLogoStyle;
    private PopWinPosition popWinPosition;

    private boolean mSMEnable;

    private Context appContext;

    public OperateCenterConfig(Builder builder) {
        appContext = builder.appContext;
        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        supportExcess = builder.supportExcess;
        gameKey = builder.gameKey;
        popLogoStyle = builder.popLogoStyle;
        popWinPosition = builder.popWinPosition;
        mSMEnable = builder.mSMEnable;
    }

    /**
     * 是否开启LOG调试模式
     *
     * @return true开启
     */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * 获取屏幕方向
     *
     * @return 屏幕反向
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * 是否支持超额充值（默认需要限定充值额度）
     *
     * @return true支持
     */
    public boolean isSupporExcess() {
        return supportExcess;
    }

    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public boolean getSMEnable() {
        return mSMEnable;
    }

    public int getPopLogoStyle() {
        // Maps the enum to its ordinal, 0 to 3. A null style throws NullPointerException in the
        // switch.
        switch (popLogoStyle) {
            case POPLOGOSTYLE_ONE:
                return 0;
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_THREE:
                return 2;
            case POPLOGOSTYLE_FOUR:
                return 3;
            default:
                return 0;
        }
    }

    public String getGameKey() {
        return gameKey;
    }

    @Override
    public String toString() {
        return "OperateCenterConfig [" + "mDebugEnabled=" + debugEnabled + ", mOrientation=" + orientation + ", " + "mSupportExcess=" + supportExcess + ", mGameKey=" + gameKey + ", " + "mPopLogoStyle=" + popLogoStyle + ", mPopWinPosition=" + popWinPosition + "]";
    }

    public static class Builder {
        Context appContext;
        boolean debugEnabled;
        int orientation;
        boolean supportExcess;
        String gameKey;
        PopLogoStyle popLogoStyle;
        PopWinPosition popWinPosition;

        boolean mSMEnable;

        public Builder(Context context) {
            // Defaults are set before any setter, so unset fields keep them.
            initDefaultValues();
            // Keeps only the application context, so the config does not retain an Activity.
            appContext = context.getApplicationContext();
        }


        /**
         * Sets debug enabled.
         *
         * @param enabled the enabled
         * @return the debug enabled
         */
        public Builder setDebugEnabled(boolean enabled) {
            this.debugEnabled = enabled;
            return this;
        }

        /**
         * Sets orientation.
         *
         * @param orientation 0, 1, 6 or 7; other values are ignored, default:0
         * @return Builder builder
         */
        public Builder setOrientation(int orientation) {

            // Only 0, 1, 6 and 7 are accepted. Any other value keeps the previous orientation, for
            // example 0 by default.
            switch (orientation) {
                case 0:
                case 1:
                case 6:
                case 7:
                    this.orientation = orientation;
                    break;

                default:
                    break;
            }
            // Publishes the resulting orientation to SdkEnvironment at once, even for an ignored
            // value. The property therefore reflects the last setter call, not build.
            SdkEnvironment.getInstance().setProperty("screen_orientation", String.valueOf(this.orientation));
            return this;
        }

        /**
         * set support excess
         *
         * @param supportExcess true is enble,false disable
         * @return Builder builder
         */
        public Builder setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
            return this;
        }

        /**
         * set pop logo style
         *
         * @param popLogoStyle enum,4种选择,默认第一个
         * @return Builder builder
         */
        public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
            this.popLogoStyle = popLogoStyle;
            return this;
        }

        /**
         * set game key
         *
         * @param gameKey the game key
         * @return Builder builder
         */
        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        /**
         * set pop win position
         *
         * @param popWinPosition enum, 4种选择,默认左边
         * @return Builder builder
         */
        public Builder setPopWinPosition(PopWinPosition popWinPosition) {
            this.popWinPosition = popWinPosition;
            return this;
        }

        /**
         * set screenshot feature is enable or disable
         *
         * @param mSMEnable enable is true, disable is false
         * @return Builder
         */
        public Builder setSMEnable(boolean mSMEnable) {
            this.mSMEnable = mSMEnable;
            return this;
        }

        /**
         * build the config
         *
         * @return OperateCenterConfig OperateCenterConfig
         */
        public OperateCenterConfig build() {
            return new OperateCenterConfig(this);
        }

        private void initDefaultValues() {
            debugEnabled = false;
            orientation = 0;
            supportExcess = false;
            // Callers are expected to replace this through setGameKey.
            gameKey = "GAME_KEY_PLACEHOLDER";

            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            popWinPosition = PopWinPosition.POS_LEFT;
            // The screenshot feature is on unless disabled.
            mSMEnable = true;
        }
    }

    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE, POPLOGOSTYLE_TWO, POPLOGOSTYLE_THREE, POPLOGOSTYLE_FOUR
    }

    public enum PopWinPosition {
        POS_LEFT, POS_BOTTOM, POS_RIGHT, POS_TOP
    }
}
