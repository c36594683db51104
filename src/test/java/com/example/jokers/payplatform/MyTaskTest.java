/*
 * Runs MyTask end to end against the local PayServers gateway, with PayTask's answer chosen
 * through setResultStatus. It checks the toast MyTask shows, the Alipay partner, seller and order
 * id kept in MyTask's static fields, and the order string getOrderInfo builds. Each payment waits
 * for the task's result and then drives the main looper until the toast count grows, because
 * posted main-thread work runs only when the looper is idled.
 */
package com.example.jokers.payplatform;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servers.PayServers;

@RunWith(RobolectricTestRunner.class)
public class MyTaskTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // After the first call, start returns at once, so every test may call it; it needs ports
        // 80 and 443 free and stubs/weixin.p12 under the working directory.
        PayServers.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The status is static and outlives the test, so it goes back to the unpaid 6001 for the
        // next test.
        PayTask.setResultStatus("6001");
    }

    private String payAndWaitForToast(MyTask task) throws Exception {
        int shown = ShadowToast.shownToastCount();
        task.execute().get(10, TimeUnit.SECONDS);
        // This loop runs up to 500 rounds of 20 ms, about 10 s; if no new toast comes, the text of
        // the older latest toast is returned instead.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void alipayPaymentTakesTheGatewaysOrderAndShowsTheAnswer() throws Exception {
        MyTask task = new MyTask(activity, PayServers.MERCHANT_ID, "http://shop.example/paid", PayServers.MERCHANT_KEY,
                "A1001", "0.01", "http://charge.example/appCharge.aspx", "attach");
        assertTrue(payAndWaitForToast(task).endsWith(":6001"));
        assertEquals(PayServers.ALIPAY_PARTNER, MyTask.PARTNER);
        assertEquals(PayServers.ALIPAY_SELLER, MyTask.SELLER);
        // The gateway answers orderID as MERCHANT_ID-orderid, here 10001-A1001.
        assertTrue(MyTask.OrderID.contains("A1001"));
        String orderInfo = task.getOrderInfo("g", "b", "0.01");
        assertTrue(orderInfo.contains("partner=\"" + MyTask.PARTNER + "\"&seller_id=\"" + MyTask.SELLER
                + "\"&out_trade_no=\"" + MyTask.OrderID + "\""));

        PayTask.setResultStatus("9000");
        assertTrue(payAndWaitForToast(new MyTask(activity, PayServers.MERCHANT_ID, "http://shop.example/paid",
                PayServers.MERCHANT_KEY, "A1002", "0.01", "http://charge.example/appCharge.aspx", null)).endsWith("支付成功"));
    }

    @Test
    public void refusedChargeStartsNoPayment() throws Exception {
        new MyTask(activity, PayServers.MERCHANT_ID, "http://shop.example/paid", "wrong-key", "A1003", "0.01",
                "http://charge.example/appCharge.aspx", null).execute().get(10, TimeUnit.SECONDS);
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void getSDKVersionShowsTheVersion() {
        new MyTask(activity, null, null, null, null, null, null, null).getSDKVersion();
        assertEquals(new PayTask(activity).getVersion(), ShadowToast.getTextOfLatestToast());
    }
}
