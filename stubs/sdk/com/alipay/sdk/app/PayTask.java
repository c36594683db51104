// Stand-in for the Alipay SDK's PayTask (a payment service, not served here): only the members
// that payplatform calls. It pays nothing: every order answers unpaid (6001) unless a test's own
// call to setResultStatus says otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** For tests only: the status that pay answers from now on. */
    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    /**
     * This answers at once, while Alipay's pay waits for the user.
     */
    public String pay(String payInfo) {
        String memo = "9000".equals(resultStatus) ? "" : "6001".equals(resultStatus) ? "用户取消" : "处理中";
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + payInfo + "}";
    }

    public String getVersion() {
        return "stand-in 1.0";
    }
}
