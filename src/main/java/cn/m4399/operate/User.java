package cn.m4399.operate;

import cn.m4399.operate.core.SdkEnvironment;

/**
 * 用户封装
 */
public final class User {
    private String uid = "";
    /**
     * 商城用户ID
     */
    private String suid;
    private String name = "";
    private String nick = "";
    /**
     * 用户状态
     */
    private String state = "";
    /**
     * 是否已激活
     */
    private boolean activated;
    /**
     * 用于帐号是否绑定了手机</br> 0：未绑定</br> 1：已绑定</br> 负数：异常</br> 未知错误：-1</br> 未登录：-2</br>
     * 网络异常：-3</br> SDK进程被杀：-4
     */
    private int phoneBound;
    /**
     * 是否实名认证
     */
    private boolean idChecked;
    /**
     * 是否实名认证完成
     */
    private boolean idCheckedReal;

    private String phoneNumber;
    /**
     * 0:不是，1:普通VIP, 2:年费VIP
     */
    private int vipState;
    private int idCardState;

    /**
     * All strings except suid and phoneNumber default to "", and ints to 0, meaning phone not
     * bound and not VIP.
     */
    public User() {

    }

    /**
     * 构造方法
     * @param uid 用户ID
     * @param suid 商城用户ID
     * @param name 用户名
     * @param state 用户状态
     * @param phoneNumber 绑定手机号
     * @param vipState vip状态
     */
    public User(String uid, String suid, String name, String nick, String state, boolean activated,
            int phoneBound, boolean idChecked, String phoneNumber, int vipState, boolean isCheckedReal, int idCardState) {
        this.uid = uid;
        this.suid = suid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.activated = activated;
        this.phoneBound = phoneBound;
        this.idChecked = idChecked;
        // The isCheckedReal argument fills idCheckedReal, and idChecked is a separate flag.
        this.idCheckedReal = isCheckedReal;
        this.phoneNumber = phoneNumber;
        this.vipState = vipState;
        this.idCardState = idCardState;

    }

    @Override
    public String toString() {
        // Uses getUid, so the printed id follows the same suid switch.
        return "User: [" + getUid() + "," + name + ", " + nick + ", " + state + "]";
    }

    /**用户ID*/
    public String getUid() {
        // The public id depends on game settings: suid when isSuidEnabled is set, otherwise uid. A
        // null game info falls back to uid.
        if (SdkEnvironment.getInstance().getGameInfo() != null &&
                SdkEnvironment.getInstance().getGameInfo().isSuidEnabled()) {
            // suid has no default, so a User created with the empty constructor returns null here
            // while uid would return "".
            return suid;
        }
        return uid;
    }

    /**用户商城ID*/
    protected String getSuid() {
        return suid;
    }

    /**用户名*/
    public String getName() {
        return name;
    }

    /**用户昵称*/
    public String getNick() {
        return nick;
    }

    /**用户状态*/
    public String getState() {
        return state;
    }

    /**
     * 是否已激活
     * @return true:已激活,false:未激活
     */
    public boolean isActivated() {
        return activated;
    }

    /**
     * 是否实名认证
     */
    public boolean isIdChecked() {
        return idChecked;
    }

    /**
     * 是否实名认证完成
     * */
    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    /**绑定状态*/
    public int getPhoneBound() {
        return phoneBound;
    }

    /**获取vip状态*/
    public int getVipState() {
        return vipState;
    }

    /**
     * 0：未认证，1：认证通过，2: 认证失败, 3:认证中, 4:待分配, 5:不通过至少一次
     */
    public int getIdCardState() {
        return idCardState;
    }
}
