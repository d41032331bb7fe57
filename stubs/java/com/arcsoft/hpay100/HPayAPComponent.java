/* Stand-in for the SMS-billing SDK (com.arcsoft.hpay100): the pay-info reply of its server. */
package com.arcsoft.hpay100;

import org.json.JSONObject;

public class HPayAPComponent {
    /** {orderidHR, orderidAPP, payid, amount, chType, chID, replyAddress, replyKeyword, replyContent} */
    public final JSONObject json;

    public HPayAPComponent(JSONObject json) {
        this.json = json;
    }
}
