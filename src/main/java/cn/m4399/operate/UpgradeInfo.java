package cn.m4399.operate;

import cn.m4399.recharge.utils.common.ResourceUtils;

/**
 * 客户端版本升级数据封装类
 */
public final class UpgradeInfo {
    /**
     * 无更新
     */
    public static final int APK_CHECK_NO_UPDATE = 0;

    /**
     * 需要更新
     */
    public static final int APK_CHECK_NEED_UPDATE = 1;

    /**
     * 检查时参数错误
     */
    public static final int APK_CHECK_PARAM_ERROR = 2;

    /**
     * 存储错误
     */
    public static final int APK_CHECK_STORAGE_ERROR = 3;

    /**
     * 已下载未按md5校验
     */
    public static final int APK_CHECK_APK_MD5 = 4;

    /**
     * 更新检查错误
     */
    public static final int APK_CHECK_ERROR = 5;

    /**
     * 未知错误
     */
    public static final int APK_CHECK_UNKNOWN_ERROR = 6;

    /**
     * 无效的更新检查
     */
    public static final int APK_CHECK_INVALID_CHECK = 7;

    /**
     * 无效的更新检查结果
     */
    public static UpgradeInfo InvalidUpgrade = new UpgradeInfo(APK_CHECK_INVALID_CHECK,
            ResourceUtils.getString("m4399_ope_update_invlid_check"));

    /**
     * 升级类型：apk
     */
    public static final int UPGRADE_TYPE_APK = 0;

    /**
     * 升级类型：补丁
     */
    public static final int UPGRADE_TYPE_PATCH = 1;

    private int resultCode;
    private String resultMsg;
    private int upgradeType;
    private String versionName;
    private String versionCode;
    private String upgradeMsg;
    private String upgradeTime;
    private String upgradeSize;
    private String newApkSize;
    private boolean isCompel;
    private boolean haveLocalSrc;

    /**
     * 构造
     * @param resultCode 操作状态码
     * @param resultMsg 操作描述信息
     */
    public UpgradeInfo(int resultCode, String resultMsg) {
        // The short constructor leaves the upgrade fields at their defaults: type 0 (apk), null
        // strings and false flags.
        super();
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    /**
     * 构造
     * @param resultCode 操作状态码
     * @param resultMsg 操作描述信息
     * @param upgradeType 更新类型
     * @param versionName 新版本名
     * @param versionCode 新版本Code
     * @param upgradeMsg 更新日志s
     * @param upgradeTime 更新时间
     * @param upgradeSize 更新包大小
     * @param newApkSize 新版本大小
     * @param isCompel 是否强制更新
     * @param haveLocalSrc 是否从本地更新
     */
    public UpgradeInfo(int resultCode, String resultMsg, int upgradeType, String versionName,
            String versionCode, String upgradeMsg, String upgradeTime, String upgradeSize,
            String newApkSize, boolean isCompel, boolean haveLocalSrc) {
        this(resultCode, resultMsg);
        this.upgradeType = upgradeType;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.upgradeMsg = upgradeMsg;
        this.upgradeTime = upgradeTime;
        this.upgradeSize = upgradeSize;
        this.newApkSize = newApkSize;
        this.isCompel = isCompel;
        this.haveLocalSrc = haveLocalSrc;
    }

    /**
     * 获取操作状态码
     * @return 操作状态码
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * 获取操作描述信息
     * @return 操作描述信息
     */
    public String getResultMsg() {
        return resultMsg;
    }

    /**
     * 获取升级类型
     * @return 升级类型, 0:全包升级 1:差分升级
     * @see #UPGRADE_TYPE_APK
     * @see #UPGRADE_TYPE_PATCH
     */
    public int getUpgradeType() {
        return upgradeType;
    }

    /**
     * 获取新版本名字
     * @return 新版本名字
     */
    public String getVersionName() {
        return versionName;
    }

    /**
     * 获取新版本Code
     * @return 新版本Code
     */
    public String getVersionCode() {
        return versionCode;
    }

    /**
     * 获取版本更新日志
     * @return 版本更新日志
     */
    public String getUpgradeMsg() {
        return upgradeMsg;
    }

    /**
     * 获取版本更新时间
     * @return 版本更新时间
     */
    public String getUpgradeTime() {
        return upgradeTime;
    }

    /**
     * 获取更新包大小
     * @return 更新包大小
     */
    public String getUpgradeSize() {
        return upgradeSize;
    }

    /**
     * 获取新版本大小
     * @return 版本大小
     */
    public String getNewApkSize() {
        return newApkSize;
    }

    /**
     * 当前版本是否强制更新
     * @return <code>true</code> 是，强制升级<br> <code>false</code> 否，自愿升级
     */
    public boolean isCompel() {
        return isCompel;
    }

    /**
     * 增量模式是否产生旧版本的安装包在SD卡
     * @return <code>true</code> 是，存在安装包<br> <code>false</code> 否，没有安装包
     */
    public boolean haveLocalSrc() {
        return haveLocalSrc;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Upgrade info : {").append("\n");
        sb.append("upgradeType: ");
        // Any type other than 1 prints as "apk".
        sb.append(upgradeType == UPGRADE_TYPE_PATCH ? "patch" : "apk").append("\n");
        sb.append("versionName: ").append(versionName).append("\n");
        sb.append("versionCode: ").append(versionCode).append("\n");
        sb.append("upgradeMsg: ").append(upgradeMsg).append("\n");
        sb.append("upgradeTime: ").append(upgradeTime).append("\n");
        sb.append("upgradeSize(M): ").append(upgradeSize).append("\n");
        sb.append("newApkSize(M): ").append(newApkSize).append("\n");
        sb.append("isCompel: ").append(isCompel).append("\n");
        // The last field is written without a separating colon.
        sb.append("haveLocalApk(Patch)").append(haveLocalSrc);
        sb.append("}");
        return sb.toString();
    }
}
