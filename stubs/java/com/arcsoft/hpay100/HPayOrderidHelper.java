/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): its own (HR) order ids. */
package com.arcsoft.hpay100;

import java.util.concurrent.atomic.AtomicInteger;

public class HPayOrderidHelper {
    private static final AtomicInteger seq = new AtomicInteger();

    public static String createOrderId() {
        return "HR" + System.currentTimeMillis() + String.format("%04d", seq.incrementAndGet() % 10000);
    }
}
