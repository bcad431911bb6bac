// Stand-in for Alipay's SDK (a billing service, not rebuilt here): every payment answers unpaid, as when the
// user cancels ("6001"), and no money moves.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /**
     * The result is always 6001 here, while Alipay's payV2 runs a real payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "payment not made");
        result.put("result", "");
        return result;
    }
}
