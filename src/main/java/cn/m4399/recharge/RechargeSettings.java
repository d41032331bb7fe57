package cn.m4399.recharge;

import android.content.pm.ActivityInfo;

import cn.m4399.recharge.control.settings.RechargeController;
import cn.m4399.recharge.utils.common.Logger;

/**
 * SDK 接入时，影响充值表现的一些参数。
 */
public class RechargeSettings {
    private static RechargeSettings instance;

    private RechargeController.SettingsProvider provider;

    private RechargeSettings() {
    }

    /**
     * Synchronized lazy singleton. Only the first call creates the instance.
     */
    public static synchronized RechargeSettings getInstance() {
        if (instance == null) {
            instance = new RechargeSettings();
        }
        return instance;
    }

    public final boolean isInitialized() {
        return provider != null;
    }

    public final String getGameUnion() {
        return provider.getGameUnion();
    }

    public final String getGameName() {
        return provider.getGameName();
    }

    public final int getOrientation() {
        return provider.getOrientation();
    }

    public final boolean isSupportExcess() {
        return provider.isSupportExcess();
    }

    public void setSupportExcess(boolean isSupportExcess) {
        provider.setSupportExcess(isSupportExcess);
    }

    public final String getServerId() {
        return provider.getServerId();
    }

    public void setProvider(RechargeController.SettingsProvider provider) {
        this.provider = provider;
    }

    @Override
    public String toString() {
        // Calls every getter, so logging this before a provider is set throws.
        return "RechargeSettings: {gameUnion: "
                + getGameUnion() + ", gameName: "
                + getGameName() + ", orientation: "
                + getOrientation() + ", supportExcess: "
                + isSupportExcess() + ", serverId: "
                + getServerId() + "}";
    }

    /**
     * Use `RechargeSettings.Builder` to create and initialize RechargeSettings.
     */
    public static class Builder {

        /**
         * Each Builder has its own provider. Settings take effect only when create() hands them to
         * the controller.
         */
        private RechargeController controller = new RechargeController();
        private RechargeController.SettingsProvider settingsProvider = new RechargeController.SettingsProvider();

        /**
         * Set test mode or not.
         *
         * @param testable Is test mode or not.
         * @return this
         */
        public Builder setTestMode(boolean testable) {
            settingsProvider.setTestMode(testable);
            return this;
        }

        /**
         * Set the game union from which game your player is playing.
         *
         * @param gameUnion game union
         * @return this
         */
        public Builder setGameUnion(String gameUnion) {
            settingsProvider.setGameUnion(gameUnion);
            return this;
        }

        /**
         * Set game name.
         *
         * @param gameName game name
         * @return this
         */
        public Builder setGameName(String gameName) {
            settingsProvider.setGameName(gameName);
            return this;
        }

        /**
         * Set the screen orientation. Only supports landscape and portrait.
         * <p>ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
         * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
         * ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
         * ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT.</p>
         *
         * @param orientation The screen orientation value like
         *                    <code>ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE</code> and others.
         * @return this
         */
        public Builder setOrientation(int orientation) {
            // Any other orientation value is dropped without error, so the provider keeps whatever
            // it held before.
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                settingsProvider.setOrientation(orientation);
            }

            return this;
        }

        /**
         * Support recharge above user's currency or not.
         *
         * @param supportsLargeRecharge Can recharge above user's currency or not.
         * @return this
         */
        public Builder setSupportExcess(boolean supportsLargeRecharge) {
            settingsProvider.setSupportExcess(supportsLargeRecharge);
            return this;
        }

        /**
         * Set server id the player is playing.
         *
         * @param serverId server id
         * @return this
         */
        public Builder setServerId(String serverId) {
            settingsProvider.setServerId(serverId);
            return this;
        }

        /**
         * Create and initialize RechargeSettings.
         */
        public void create() {
            controller.setup(settingsProvider);
            // getInstance() here goes through toString, which needs the provider. The setup call
            // above must therefore have registered it.
            Logger.debug("After RechargeSettings created: " + getInstance());
        }
    }
}
