/*
 * Runs WxTask and GetPrepayIdTask against the local gateway and unified-order servers. It checks
 * the WeChat settings WxTask stores in its static fields, the progress dialog, and the Intent to
 * the com.tencent.mm package that carries the signed PayReq. finish waits for the background
 * result and then idles the main looper, so the task's main-thread completion has run before the
 * asserts.
 */
package com.example.jokers.payplatform;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import servers.PayServers;

@RunWith(RobolectricTestRunner.class)
public class WeChatPayTest {

    private static final String CALLBACK = "http://shop.example/paid";
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        PayServers.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void finish(AsyncTask<String, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void weixinPaymentHandsWeChatThePayReq() throws Exception {
        finish(new WxTask(PayServers.MERCHANT_ID, CALLBACK, PayServers.MERCHANT_KEY, "W1001", "0.01").execute());
        assertEquals(PayServers.WEIXIN_APP_ID, WxTask.APP_ID);
        assertEquals(PayServers.WEIXIN_PARTNER_ID, WxTask.PARTNER_ID);
        // The gateway's type 1004 answer gives a prepayId made of wx followed by 28 hex digits.
        assertTrue(WxTask.prepayId.startsWith("wx"));

        GetPrepayIdTask task = new GetPrepayIdTask(activity, PayServers.MERCHANT_ID, CALLBACK, PayServers.MERCHANT_KEY, "W1001", "0.01");
        task.execute();
        // The dialog is already showing right after execute, before any background work is
        // awaited.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        finish(task);
        assertFalse(dialog.isShowing());
        Intent weChat = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", weChat.getPackage());
        assertEquals(WxTask.prepayId, weChat.getStringExtra("prepayId"));
        assertEquals(WxTask.APP_ID, weChat.getStringExtra("appId"));
        // The sign in the Intent must equal the uppercased MD5 of the fields in name order, with
        // package=Sign=WXPay and the API key last.
        assertEquals(MD5.getMD5("appid=" + WxTask.APP_ID + "&noncestr=" + WxTask.nonceStr + "&package=Sign=WXPay"
                + "&partnerid=" + WxTask.PARTNER_ID + "&prepayid=" + WxTask.prepayId + "&timestamp=" + WxTask.timeStamp
                + "&key=" + WxTask.API_KEY).toUpperCase(), weChat.getStringExtra("sign"));
    }

    @Test
    public void orderWithoutValueIsRefusedAndNothingIsSent() throws Exception {
        finish(new GetPrepayIdTask(activity, PayServers.MERCHANT_ID, CALLBACK, PayServers.MERCHANT_KEY, "W1002", "").execute());
        // The empty value draws PARAM_ERROR, which must be the first message logged under LIBO.
        assertEquals("PARAM_ERROR", ShadowLog.getLogsForTag("LIBO").get(0).msg);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongKeyLeavesThePrepayAsItWas() throws Exception {
        // These are sentinel values that a sign-error answer must leave untouched; they remain in
        // the static fields after this test.
        WxTask.APP_ID = "kept";
        WxTask.prepayId = "kept";
        finish(new WxTask(PayServers.MERCHANT_ID, CALLBACK, "wrong-key", "W1003", "0.01").execute());
        assertEquals("kept", WxTask.APP_ID);
        assertEquals("kept", WxTask.prepayId);
    }
}
