package cn.m4399.recharge.control.flow.impl;

import cn.m4399.recharge.control.flow.PayFlow;
import cn.m4399.recharge.model.PayResult;

/**
 * Web and app pay: the order is submitted and may be paid later.
 */
public class WebPayControl implements PayFlow {
    @Override
    public int unpaidCode() {
        // An unpaid order reads as a redirect, since it may still be paid later.
        return PayResult.REDIRECT;
    }
}
