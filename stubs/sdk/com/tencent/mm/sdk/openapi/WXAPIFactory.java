// Stand-in for the WeChat SDK's WXAPIFactory (not served here; the WeChat app is not on these
// machines): sendReq hands the PayReq to the WeChat app's package as an Intent with its fields
// as extras, started from the Context given here.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // This always answers true and registers nothing, unlike the SDK, which registers
                // with WeChat.
                return true;
            }

            @Override
            public boolean sendReq(PayReq req) {
                Intent intent = new Intent().setPackage("com.tencent.mm")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("appId", req.appId).putExtra("partnerId", req.partnerId)
                        .putExtra("prepayId", req.prepayId).putExtra("nonceStr", req.nonceStr)
                        .putExtra("timeStamp", req.timeStamp).putExtra("packageValue", req.packageValue)
                        .putExtra("sign", req.sign);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        };
    }
}
