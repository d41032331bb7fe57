/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the payment in progress. */
package com.arcsoft.hpay100.config;

public class HPayStateHolder {
    public static Object current;

    public static void setCurrent(Object state) {
        current = state;
    }
}
