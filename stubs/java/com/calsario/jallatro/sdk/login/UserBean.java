/*
 * Stand-in for the statistics SDK's (jallatro) signed-in user.
 */
package com.calsario.jallatro.sdk.login;

public class UserBean {
    private final String userId;
    private final String userName;

    public UserBean(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
