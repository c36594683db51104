/*
 * Pays for an order through the Alipay channel (type "1003"). doInBackground signs the order
 * fields with MD5 and posts them as JSON to the merchant URL. The reply supplies the Alipay
 * partner, seller id, private key, notify URL and order id, which are stored in static fields.
 * aliPay_ then builds the quoted order string from those statics, RSA-signs it and runs the
 * blocking PayTask on a separate thread. The result comes back through the Handler, which shows a
 * toast for the known status codes. The statics must be filled before getOrderInfo and sign run,
 * and doInBackground only reaches aliPay_ after all five have been assigned.
 */
package com.example.jokers.payplatform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.example.jokers.payplatform.yikazhifu.PayResult;
import com.example.jokers.payplatform.yikazhifu.SignUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class MyTask extends AsyncTask<String,Void,String> {


    String parter;  //商户编号
    String type = "1003"; //渠道，1003：支付宝  1004:微信
    String orderid; //订单号(你的系统订单号)
    String callbackurl; //回调地址，支付成功后会返回这个地址
    String key; //商户密钥
    String body = "易卡支付";
    String gName = "易卡支付";
    String value; //付款的金额
    String sign;
    String attach;  //商户自定义的数据字段
    private String url; //请求的URL
    public static String NotifyUrl;    //服务器异步通知页面路径
    public Activity context; //主界面用于查找控制

    // 商户PID
    public  static String PARTNER;
    // 商户收款账号
    public  static String SELLER;
    // 商户私钥，pkcs8格式
    public  static String RSA_PRIVATE;
    // 订单号
    public static String OrderID;
    public static final String RSA_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDAUR/7uCxdH0kbMxhDqfvc258KP6YcIePMyac6tkWt0GH2tPlltQrjbAf7ZiYIzCNFhNY99onzeYy1Y7gogbkDeZJdD2SH3tRzeS2JH8d1Whaa3pMsp/Xvvjwt4G1BbGiDP95CCh2Vp3+G2mxcRd7PsfSRORkWkUNGpym/rWwS7QIDAQAB";
    /**
     * Message code that the pay thread uses so that handleMessage routes the Alipay result string
     * to PayResult parsing.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    public static final String TAG = null;
    /**
     * The constructor only stores its arguments; signing and all network work happen in
     * doInBackground.
     */
    public MyTask(Activity context,String parter,String callbackurl, String key,String orderid,String value,String url,String attach) {
        this.context = context;
        this.parter = parter;
        this.callbackurl = callbackurl;
        this.key =key;
        this.orderid=orderid;
        this.value = value;
        this.url = url;
        this.attach =attach;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... params) {
        // This stays null unless the HTTP call returns a body, and it is the task's only result.
        String retSrc = null;
        //签名算法
        String signSource = "parter="+parter+"&"+"type="+type+"&"+"value="+value+"&"+
                "orderid="+orderid+"&"+"callbackurl="+callbackurl+key;
        JSONObject param;
        try {
            // The signature uses the same layout as the WeChat task; with type "1003", parter=P,
            // value=1, orderid=O, callbackurl=C and key=K it hashes
            // "parter=P&type=1003&value=1&orderid=O&callbackurl=CK".
            sign = MD5.getMD5(signSource);
            HttpPost request = new HttpPost(url);
            param = new JSONObject();
            param.put("parter", parter);
            param.put("type", type);
            param.put("value", value);
            param.put("orderid", orderid);
            param.put("callbackurl", callbackurl);
            param.put("attach", attach);
            param.put("sign", sign);

            System.out.println("param="+param);

            StringEntity se = new StringEntity(param.toString());
            request.setEntity(se);
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            retSrc =EntityUtils.toString(httpResponse.getEntity());

            // All five getString calls run before any static is assigned. A reply missing any key
            // therefore throws before anything is stored, and the earlier values stay in place.
            JSONObject result=new JSONObject(retSrc);
            String partner =result.getString("partner");
            String sellerId =result.getString("sellerId");
            String privateKey =result.getString("privateKey");
            String notifyUrl = result.getString("notifyUrl");
            String orderID = result.getString("orderID");
            PARTNER=partner;
            SELLER=sellerId;
            RSA_PRIVATE=privateKey;
            NotifyUrl=notifyUrl;
            OrderID=orderID;
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the method returns the raw reply (or null) and never starts the
            // Alipay payment.
            return retSrc;
        }
        System.out.println("gName="+gName);
        System.out.println("body="+body);
        System.out.println("value="+value);


        //支付宝

        aliPay_(gName, body, value);
        return retSrc;

    }



    /**
     * The signature is URL-encoded but the order info is not, and the signature is wrapped in
     * quotes to match the quoted key="value" format that getOrderInfo produces.
     */
    public void aliPay_(String gName, String body, String value) {
        String orderInfo = getOrderInfo(gName, body, value);
        String sign = sign(orderInfo);
        try {
            // 仅需对sign 做URL编码
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();

        // PayTask.pay blocks until the user finishes or cancels, so it runs on its own thread. Its
        // result string reaches the UI only through handler.sendMessage.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(context);
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    /**
     * A Handler created with no Looper argument binds to the Looper of the thread that constructs
     * MyTask. That thread must have a Looper, and the toasts run on it.
     */
    Handler handler = new Handler(){
        @SuppressLint("HandlerLeak") public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG:
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 获取交易状态码，具体状态代码请参看文档
                    String tradeStatus = payResult.getResult();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    String resultStatus = payResult.getResultStatus();
                    String memo = payResult.getMemo();
                    // 9000 shows a success toast, while 8000 and 6001 show the memo with the
                    // status code. Any other status produces no toast.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(context, memo + "支付成功",Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        Toast.makeText(context, memo + ":" + resultStatus,Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        Toast.makeText(context, memo + ":" + resultStatus,Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Shows whatever object the message carries as the check result.
                case SDK_CHECK_FLAG:
                    Toast.makeText(context, "检查结果为：" + msg.obj,Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * Each value is wrapped in quotes after concatenation, so a null static appears as the text
     * "null". For subject "A" and price "0.01", the string includes &subject="A"&total_fee="0.01"
     * between the out_trade_no and notify_url entries.
     */
    public String getOrderInfo(String subject, String body, String price) {

        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + PARTNER + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + OrderID + "\"";
        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";
        //服务器转异步通知页面路径
        orderInfo +="&notify_url=" + "\"" + NotifyUrl + "\"";
        // 服务接口名称， 固定值
        orderInfo += "&service=" + "\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=" + "\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=" + "\"utf-8\"";
        // 设置未付款交易的超时时间：30分钟
        orderInfo += "&it_b_pay=\"30m\"";
        orderInfo += "&return_url=\"m.alipay.com\"";

        return orderInfo;
    }

    /**
     * The signature uses the private key received in doInBackground, so it depends on that step
     * having succeeded.
     */
    public String sign(String content) {
        return SignUtils.sign(content, RSA_PRIVATE);
    }

    /**
     * This must stay consistent with the RSA signing in sign(), because it is appended to payInfo
     * unencoded.
     */
    public String getSignType() {
        return "sign_type=\"RSA\"";
    }

    /**
     * get the sdk version. 获取SDK版本号
     *
     */
    public void getSDKVersion() {
        // This constructs a PayTask only to read its version and show it as a toast.
        PayTask payTask = new PayTask(context);
        String version = payTask.getVersion();
        Toast.makeText(context, version, Toast.LENGTH_SHORT).show();
    }
    /**
     * Nothing is done with the reply here; the payment outcome is reported through the Handler
     * instead.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

    }
}
