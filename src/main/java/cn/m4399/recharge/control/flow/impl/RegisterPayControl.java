package cn.m4399.recharge.control.flow.impl;

import cn.m4399.recharge.control.flow.PayFlow;
import cn.m4399.recharge.model.PayResult;

/**
 * Register pay: its query follows a failure URL.
 */
public class RegisterPayControl implements PayFlow {
    @Override
    public int unpaidCode() {
        // An unpaid register order counts as an online failure.
        return PayResult.FAILED_ONLINE;
    }
}
