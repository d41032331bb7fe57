/*
 * Keeps the logged-in account's identity, token and verification flags, and mirrors them into
 * SdkEnvironment's key-value properties so the no-argument constructor can rebuild an instance
 * from the last saved values. Login responses enter through fillFromJson, fillFromJson4399 or
 * updateFromJson. The last two persist at once, while fillFromJson needs a later saveToCache,
 * which loadAndSave chains after it. Each flag setter writes its own property straight away. clear
 * keeps a backup of the identity fields for restore. checkStoragePermission creates the
 * TempAccount that fillFromJson and getValidSuid read, so it has to run before them.
 */
package cn.m4399.operate.model;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.common.ApiResult;
import cn.m4399.common.ResultCallback;
import cn.m4399.common.permission.PermissionCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.core.SdkEnvironment;
import cn.m4399.operate.core.TempAccount;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NumberUtils;
import cn.m4399.recharge.utils.common.ResourceUtils;

import com.ssjjsy.tempaccount.OnGetTempUserCallBack;
import com.ssjjsy.tempaccount.TempUser;
import com.ssjjsy.tempaccount.TempUserManager;

import java.util.HashMap;

import org.json.JSONObject;

public class UserInfo {

    /**
     * Appended to the current name to form per-account property keys: popKeySuffix for the VIP
     * notice read flag and percenterKeySuffix for setPercenterFlag.
     */
    public static String popKeySuffix = "VIP_DOT_POP_KEY_SUFFIX";
    public static String percenterKeySuffix = "VIP_DOT_PERCENTER_SUFFIX";

    private String state;
    private String code;

    private String name;
    private String nick;
    private String uid;

    private String bindedPhone;
    private String server;

    private String avatar;

    private String accessToken;
    private String accountType;
    private String gzUid;
    // hello
    private String hello;

    // 二次验证的类型
    private int loginValidateType = -1;
    // 二次验证的地址
    private String loginValidateUrl;
    private String loginExtra;
    private String validateToken;

    private boolean idChecked;
    private boolean idCheckedReal;
    private int idCardState;
    private boolean activated;
    private int phoneBound;
    private String vipQq;
    private String vipQqName;
    private int vipState;
    private int closeAlert;

    /**
     * Snapshot of the identity fields, taken by clear() and copied back by restore(); it stays
     * null until a clear happens while state is non-empty.
     */
    private UserInfo backup;

    // 临时账号
    private TempAccount tempUser;

    /**
     * The copy is a User built by toUserInfo, not a UserInfo, so it carries only the public
     * account snapshot.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return toUserInfo();
    }

    /**
     * Rebuilds the account from properties written earlier by toMap and the setters, and falls
     * back to defaults when nothing is cached; for example suid becomes "-1" and phone_bound -1.
     * Integer.parseInt throws NumberFormatException if a cached numeric value is not a decimal
     * integer.
     */
    public UserInfo() {
        SdkEnvironment env = SdkEnvironment.getInstance();

        state = env.get("state", "");
        code = env.get("code", "");

        name = env.get("USER_NAME", "");
        nick = env.get("NICK", "");
        uid = env.get("UID", "");

        bindedPhone = env.get("bindedphone", "");
        server = env.get("SERVER_SERIAL", "");

        // avatar and hello are not among the cached keys, so a rebuilt instance has them empty
        // until a JSON fill.
        avatar = "";

        accessToken = env.get("access_token", "");
        // Goes through setAccountType, so the cached value is normalized and written back; an
        // empty cache yields "unknow".
        setAccountType(env.get("account_type", ""));
        gzUid = env.get("suid", "-1");
        hello = "";
        idChecked = Boolean.parseBoolean(env.get("id_checked", "false"));
        idCheckedReal = Boolean.parseBoolean(env.get("id_checked_real", "false"));
        idCardState = Integer.parseInt(env.get("idcard_state", "0"));

        activated = Boolean.parseBoolean(env.get("activated", "false"));
        phoneBound = Integer.parseInt(env.get("phone_bound", "-1"));
        closeAlert = Integer.parseInt(env.get("close_alert", "0"));
    }

    /**
     * A JSON null or missing nick falls back to the username.
     */
    private String parseNick(JSONObject json) {
        // A nick that is present and not JSON null is kept as is, even when it is an empty string.
        String nick = "";
        if (!json.isNull("nick")) {
            nick = json.optString("nick", "");
        } else {
            nick = json.optString("username", "");
        }
        return nick;
    }

    /**
     * Marks the SDK as logged in and overwrites the account fields from a login response without
     * persisting them; call saveToCache afterwards, as loadAndSave does. Missing keys fall to
     * their defaults instead of keeping old values, except close_alert, which keeps the current
     * one.
     */
    public UserInfo fillFromJson(JSONObject json) {

        SdkEnvironment.getInstance().setLoginState(true);

        state = json.optString("state", "");
        code = json.optString("code", "");

        name = json.optString("username", "");
        nick = parseNick(json);
        uid = json.optString("uid", "");

        bindedPhone = json.optString("bindedphone", "");

        avatar = json.optString("avatar_middle", "");

        hello = json.optString("hello", "");
        accessToken = json.optString("access_token", "");

        accountType = json.optString("account_type", "4399");

        // Every fresh login resets server to "0", and the new value is cached only on the next
        // save.
        server = "0";
        activated = json.optBoolean("activated", false);
        phoneBound = json.optInt("phone_bound", -1);
        idChecked = json.optBoolean("id_checked", false);
        idCheckedReal = json.optBoolean("id_checked_real", false);
        idCardState = json.optInt("idcard_state", 0);
        vipState = json.optInt("vip_state", 0);
        vipQq = json.optString("vip_qq", "");
        vipQqName = json.optString("vip_qq_name", "");
        closeAlert = json.optInt("close_alert", closeAlert);

        // suid is taken from the response only once a temporary account exists; otherwise gzUid
        // keeps its earlier value. Example: temporary suid "123" and response suid "123" mark the
        // temporary account bound.
        if (tempUser != null) {
            String tempUserSuid = tempUser.getSuid();
            gzUid = json.optString("suid", "");
            if (TextUtils.equals(gzUid, tempUserSuid)) {
                tempUser.setBound(true);
            }
        }

        return this;
    }

    /**
     * Writes the toMap snapshot to SdkEnvironment under the same keys the constructor reads back.
     */
    public UserInfo saveToCache() {
        SdkEnvironment.getInstance().setProperties(toMap());

        return this;
    }

    public UserInfo loadAndSave(JSONObject json) {
        return fillFromJson(json).saveToCache();
    }

    /**
     * Works like fillFromJson but forces the account type to "4399". It leaves server, gzUid,
     * close_alert and the login state untouched, and persists at once.
     */
    public UserInfo fillFromJson4399(JSONObject json) {
        state = json.optString("state", "");
        code = json.optString("code", "");

        name = json.optString("username", "");
        nick = parseNick(json);
        uid = json.optString("uid", "");

        bindedPhone = json.optString("bindedphone", "");

        avatar = json.optString("avatar_middle", "");

        hello = json.optString("hello", "");
        accessToken = json.optString("access_token", "");
        accountType = "4399";
        activated = json.optBoolean("activated", false);
        phoneBound = json.optInt("phone_bound", -1);
        idChecked = json.optBoolean("id_checked", false);
        idCheckedReal = json.optBoolean("id_checked_real", false);
        idCardState = json.optInt("idcard_state", 0);
        vipState = json.optInt("vip_state", 0);
        vipQq = json.optString("vip_qq", "");
        vipQqName = json.optString("vip_qq_name", "");
        SdkEnvironment.getInstance().setProperties(toMap());

        return this;
    }

    /**
     * Delegates straight to loadAndSave, so the response is filled, marks the SDK logged in, and
     * is cached.
     */
    public UserInfo extra(JSONObject json, String key) {
        return loadAndSave(json);
    }

    /**
     * Refreshes the account in place and persists it. state and code keep their current values
     * when absent; every other field falls back to its default, and nick gets no username
     * fallback. Unlike fillFromJson, gzUid is always replaced and the login state is not touched.
     */
    public UserInfo updateFromJson(JSONObject json) {
        state = json.optString("state", state);
        code = json.optString("code", code);

        nick = json.optString("nick", "");
        uid = json.optString("uid");
        gzUid = json.optString("suid", "");
        bindedPhone = json.optString("bindedphone", "");

        name = json.optString("username", "");
        avatar = json.optString("avatar_middle", "");
        hello = json.optString("hello", "");
        accessToken = json.optString("access_token", "");
        accountType = json.optString("account_type", "4399");
        activated = json.optBoolean("activated", false);
        phoneBound = json.optInt("phone_bound", -1);
        idChecked = json.optBoolean("id_checked", false);
        idCheckedReal = json.optBoolean("id_checked_real", false);
        idCardState = json.optInt("idcard_state", 0);
        vipState = json.optInt("vip_state", 0);
        vipQq = json.optString("vip_qq", "");
        vipQqName = json.optString("vip_qq_name", "");
        SdkEnvironment.getInstance().setProperties(toMap());

        return this;
    }

    /**
     * Backs up the identity fields, blanks them and persists the blanks. Verification flags, VIP
     * data, close_alert and gzUid keep their values and are saved along with the blanks.
     */
    public UserInfo clear() {
        // backup
        backup();
        // clear
        state = "";
        code = "";

        name = "";
        nick = "";
        uid = "";

        bindedPhone = "";
        server = "0";

        avatar = "";

        hello = "";
        accessToken = "";
        accountType = "";

        SdkEnvironment.getInstance().setProperties(toMap());

        return this;
    }

    private void backup() {
        // Only an account with a non-empty state is backed up, so a second clear keeps the first
        // backup instead of overwriting it with blanks. The new UserInfo first loads from the
        // cache, and only the identity fields are overwritten afterwards.
        if (!TextUtils.isEmpty(state)) {
            backup = new UserInfo();

            backup.state = state;
            backup.code = code;

            backup.name = name;
            backup.nick = nick;
            backup.uid = uid;

            backup.bindedPhone = bindedPhone;
            backup.server = server;

            backup.avatar = avatar;

            backup.hello = hello;
            backup.accessToken = accessToken;
            backup.accountType = accountType;
        }
    }

    /**
     * Copies back only the fields that backup() saved and does not write them to SdkEnvironment;
     * call saveToCache to persist them. Without a backup it does nothing.
     */
    public void restore() {
        if (backup != null) {
            state = backup.state;
            code = backup.code;

            name = backup.name;
            nick = backup.nick;
            uid = backup.uid;

            bindedPhone = backup.bindedPhone;
            server = backup.server;

            avatar = backup.avatar;

            hello = backup.hello;
            accessToken = backup.accessToken;
            accountType = backup.accountType;
        }
    }

    /**
     * Maps case-insensitively onto the three known types: "QQ" becomes "qq", and anything else,
     * such as "wechat", becomes "unknow". toLowerCase uses the default locale, hence the lint
     * suppression.
     */
    @SuppressLint("DefaultLocale")
    private String normalizeAccountType(String accountType) {
        if (accountType.toLowerCase().equals("4399")) {
            return "4399";
        } else if (accountType.toLowerCase().equals("qq")) {
            return "qq";
        } else if (accountType.toLowerCase().equals("weibo")) {
            return "weibo";
        } else {
            return "unknow";
        }
    }

    /**
     * 检测是否具有读取存储卡的权限。
     * <p>
     * 有权限时，如尚无临时账号则请求临时账号，然后回调结果。
     *
     * @param callback 权限已获得时的回调
     */
    public void checkStoragePermission(final ResultCallback callback) {
        // Each call replaces any earlier TempAccount with a new one, so the suid check in
        // onGranted reads this fresh object.
        tempUser = new TempAccount();
        SdkEnvironment.getInstance().getPermissionHelper().requestPermission(SdkEnvironment.getInstance().getAppContext(), new PermissionCallback() {

            @Override
            public void onGranted() {
                String suid = tempUser.getSuid();
                // A temporary account is requested only when the suid is empty or "-1"; the
                // caller's callback is then told of success at once, whatever requestTempUser
                // later records.
                if (TextUtils.isEmpty(suid) || "-1".equals(suid)) {
                    // 进行临时账号的请求
                    requestTempUser();
                }
                callback.onResult(new ApiResult(0, true, ""));
            }

            @Override
            public void onDenied() {
                // Refusing the storage permission ends the game, and callback is not invoked.
                SdkEnvironment.getInstance().quitGame();
            }
        }, ResourceUtils.getString("m4399_rationale_storage_permission_for_config"), "android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * 请求获取临时账号
     */
    private void requestTempUser() {
        // Each override records its outcome in tempUser. The suid becomes "0" when no user or a
        // non-empty op() arrives, the returned suid otherwise, and "-1" when the code-and-message
        // override or onCancel runs.
        OnGetTempUserCallBack callback = new OnGetTempUserCallBack() {

            @Override
            public void a(TempUser user) {
                if (user == null) {
                    tempUser.setSuid("0");
                } else if (!TextUtils.isEmpty(user.op())) {
                    // 返回了 RID
                    tempUser.setSuid("0");
                    tempUser.setBound(true);
                } else {
                    // 没有返回 rid，记录返回的 suid
                    String requestSuid = user.getSuid();
                    // A different non-null suid marks the temporary account unbound. Stored "100"
                    // and returned "200" give bound false and suid "200", while "100" again leaves
                    // bound as it was.
                    if (requestSuid != null && !requestSuid.equals(tempUser.getSuid()))
                        tempUser.setBound(false);
                    tempUser.setSuid(user.getSuid());
                }
                Logger.debug("OnGetTempUserCallBack, onSucceed: " + user);
            }

            @Override
            public void a(int code, String msg) {
                tempUser.setSuid("-1");
                Logger.debug("OnGetTempUserCallBack, onFailed: [" + code + ", " + msg + "]");
            }

            @Override
            public void onCancel() {
                tempUser.setSuid("-1");
                Logger.debug("OnGetTempUserCallBack, onCacel...");
            }

        };

        TempUserManager.cY(OperateCenter.getInstance().getConfig().getGameKey());
        TempUserManager.Q(false);
        TempUserManager.a(SdkEnvironment.getInstance().getAppContext(), 30 * 1000, callback);
    }

    /**
     * With temporary accounts enabled, returns the temporary suid while it is unbound and gzUid
     * once it is bound; otherwise, or when gzUid is null, it returns "". Example: unbound with
     * suid "55" gives "55". tempUser must already exist when the flag is on.
     */
    public String getValidSuid() {
        if (SdkEnvironment.getInstance().getGameInfo().isTempAccountEnabled()) {
            String tempSuid = tempUser.getSuid();
            if (!tempUser.isBound()) {
                return tempSuid;
            } else {
                String gzUid = getGzUid();
                if (gzUid != null) {
                    return gzUid;
                }
            }
        }

        return "";
    }

    /**
     * 根据已登录的用户数据而构造本 {@code User} 实例。
     */
    public User toUser() {
        // Builds a new User from the current fields on each call; toUserSnapshot and toUserInfo
        // produce the same values.
        User user = new User(uid, gzUid, name, nick,
                state, activated, phoneBound, idChecked, bindedPhone, vipState, idCheckedReal, idCardState);
        return user;
    }

    public String getState() {
        return state;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getUid() {
        return uid;
    }

    public String getBindedPhone() {
        return bindedPhone;
    }

    public String getServer() {
        return server;
    }

    /**
     * Write-through setter: the value is cached at once under SERVER_SERIAL, the key the
     * constructor reads.
     */
    public void setServer(String server) {
        this.server = server;
        SdkEnvironment.getInstance().setProperty("SERVER_SERIAL", server);
    }

    public User toUserSnapshot() {
        return new User(uid, gzUid, name, nick,
                state, activated, phoneBound, idChecked, bindedPhone, vipState, idCheckedReal, idCardState);
    }

    public String getAvatar() {
        return avatar;
    }

    public String getHello() {
        return hello;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccountType() {
        // When NumberUtils.isEmpty reports the field empty, "unknow" is returned, and that is also
        // the value toMap caches.
        if (NumberUtils.isEmpty(accountType)) {
            return "unknow";
        }
        return accountType;
    }

    public void setAccountType(String type) {
        // Normalizes before storing and caching, so "Weibo" is kept as "weibo".
        accountType = normalizeAccountType(type);
        SdkEnvironment.getInstance().setProperty("account_type", accountType);
    }

    public final synchronized String getGzUid() {
        return gzUid;
    }

    /**
     * Keys mirror those the constructor reads, with booleans and ints stored as text such as
     * "true" or "-1". avatar, hello and the VIP fields are not included.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();

        map.put("USER_NAME", getName());
        map.put("NICK", getNick());
        map.put("UID", getUid());
        map.put("suid", getGzUid());
        map.put("state", getState());
        map.put("code", getCode());

        map.put("bindedphone", getBindedPhone());
        map.put("access_token", getAccessToken());
        map.put("account_type", getAccountType());

        map.put("SERVER_SERIAL", getServer());

        map.put("id_checked", "" + isIdChecked());
        map.put("id_checked_real", "" + isIdCheckedReal());
        map.put("idcard_state", "" + getIdCardState());
        map.put("phone_bound", "" + getPhoneBound());
        map.put("activated", "" + isActivated());
        map.put("close_alert", "" + getCloseAlert());

        return map;
    }

    @Override
    public String toString() {
        return "UserInfo [state=" + state + ", code=" + code + ", name=" + name + ", nick=" + nick + ", uid=" + uid
                + ", bindedPhone=" + bindedPhone + ", server=" + server + ", avatar=" + avatar + ", loginValidateType="
                + loginValidateType + ", loginValidateUrl=" + loginValidateUrl + ", accessToken=" + accessToken
                + ", accountType=" + accountType + ", gzUid=" + gzUid + "]";
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        // Like the other flag setters, this updates the field and caches it immediately,
        // independently of saveToCache.
        this.activated = activated;
        SdkEnvironment.getInstance().setProperty("activated", "" + activated);
    }

    public boolean isIdChecked() {
        return idChecked;
    }

    public void setIdChecked(boolean idChecked) {
        this.idChecked = idChecked;
        SdkEnvironment.getInstance().setProperty("id_checked", "" + idChecked);
    }

    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    public void setIdCheckedReal(boolean idCheckedReal) {
        this.idCheckedReal = idCheckedReal;
        SdkEnvironment.getInstance().setProperty("id_checked_real", "" + idCheckedReal);
    }

    public int getIdCardState() {
        return idCardState;
    }

    public void setIdCardState(int idCardState) {
        this.idCardState = idCardState;
        SdkEnvironment.getInstance().setProperty("idcard_state", "" + idCardState);
    }

    public String getServiceQq() {
        return vipQq;
    }

    public int getVipState() {
        return vipState;
    }

    public void setVipState(int vipState) {
        this.vipState = vipState;
        SdkEnvironment.getInstance().setProperty("vip_state", "" + vipState);
    }

    public int getCloseAlert() {
        return closeAlert;
    }

    public void setCloseAlert(int closeAlert) {
        // The cached value feeds the constructor's close_alert default, and fillFromJson keeps it
        // when the response omits the key.
        this.closeAlert = closeAlert;
        SdkEnvironment.getInstance().setProperty("close_alert", "" + closeAlert);
    }

    public String getVipQqName() {
        return vipQqName;
    }

    public int getPhoneBound() {
        return phoneBound;
    }

    public void setPhoneBound(int phoneBound) {
        this.phoneBound = phoneBound;
        SdkEnvironment.getInstance().setProperty("phone_bound", "" + phoneBound);
    }

    public User toUserInfo() {
        return new User(this.getUid(), getGzUid(), this.getName(), this.getNick(), this.getState(), this.isActivated(),
                this.getPhoneBound(), this.isIdChecked(), this.getBindedPhone(), this.getVipState(),
                this.isIdCheckedReal(), this.getIdCardState());
    }

    public void setPercenterFlag(boolean b) {
        // The flag is stored under the current name plus the suffix, for example "abc" +
        // percenterKeySuffix, so it belongs to one account and should be set after name is filled.
        SdkEnvironment.getInstance().setProperty(name+percenterKeySuffix, ""+b);
    }

    public void setVipNoticeRead(boolean b) {
        SdkEnvironment.getInstance().setProperty(name+popKeySuffix, ""+b);
    }

    public boolean isVipNoticeRead() {
        // Reads the per-name key written by setVipNoticeRead and returns false when nothing was
        // stored for this name.
        return Boolean.parseBoolean(SdkEnvironment.getInstance().get(name+popKeySuffix, "false"));
    }

    public int getLoginValidateType() {
        return loginValidateType;
    }

    public void setLoginValidateType(int loginValidateType) {
        // The login validation fields live only in memory and are neither cached by toMap nor
        // restored by the constructor.
        this.loginValidateType = loginValidateType;
    }

    public String getLoginValidateUrl() {
        return loginValidateUrl;
    }

    public void setLoginValidateUrl(String loginValidateUrl) {
        this.loginValidateUrl = loginValidateUrl;
    }

    public String getLoginExtra() {
        return loginExtra;
    }

    public void setLoginExtra(String loginExtra) {
        this.loginExtra = loginExtra;
    }

    public String getValidateToken() {
        return validateToken;
    }

    public void setValidateToken(String validateToken) {
        this.validateToken = validateToken;
    }
}
