package cn.m4399.recharge.control.settings;

import cn.m4399.recharge.RechargeSettings;

/**
 * Hands the settings a Builder collected to RechargeSettings.
 */
public class RechargeController {

    public void setup(SettingsProvider provider) {
        RechargeSettings.getInstance().setProvider(provider);
    }

    /**
     * Plain holder. Fields that are never set stay null, 0 or false, so gameUnion, gameName and
     * serverId may be null.
     */
    public static class SettingsProvider {
        private boolean testMode;
        private String gameUnion;
        private String gameName;
        private int orientation;
        private boolean supportExcess;
        private String serverId;

        public void setTestMode(boolean testMode) {
            this.testMode = testMode;
        }

        public String getGameUnion() {
            return gameUnion;
        }

        public void setGameUnion(String gameUnion) {
            this.gameUnion = gameUnion;
        }

        public String getGameName() {
            return gameName;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public int getOrientation() {
            return orientation;
        }

        /**
         * The value is stored as given, with no check on its range.
         */
        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }

        public boolean isSupportExcess() {
            return supportExcess;
        }

        public void setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }
    }
}
