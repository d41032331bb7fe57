package cn.m4399.recharge.control.flow.impl;

import cn.m4399.recharge.control.flow.PayFlow;
import cn.m4399.recharge.model.PayResult;

/**
 * SMS pay: the bill lands after the SMS.
 */
public class SmsPayControl implements PayFlow {
    @Override
    public int unpaidCode() {
        // An unpaid order may only mean the bill hasn't landed yet, so it reads as in process.
        return PayResult.ON_PROCESS;
    }
}
