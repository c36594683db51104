/*
 * Fetches the WeChat payment parameters for an order from the merchant server. doInBackground
 * MD5-signs the order fields, posts them as JSON and reads appId, partnerId, prepayId, nonceStr,
 * timeStamp and package from the JSON reply. These are stored in public static fields, which
 * GetPrepayIdTask later reads. The same class also holds the static WeChat endpoint constants and
 * the NOTIFY_URL that GetPrepayIdTask uses, so this task must finish before that one reads the
 * statics.
 */
package com.example.jokers.payplatform;

import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WxTask extends AsyncTask<String,Void,String> {
    String parter;  //商户编号
    String type = "1004"; //渠道，1003：支付宝  1004:微信
    /**
     * This field is static, so every instance shares it: the most recently constructed WxTask sets
     * the order id that GetPrepayIdTask reads.
     */
    static String orderid; //订单号(你的系统订单号)
    String callbackurl; //回调地址，支付成功后会返回这个地址
    String key; //商户密钥
    String value; //付款的金额
    String sign;
    String url = "http://charge.example/appCharge.aspx"; //请求的URL
    public static String APP_ID ;    //APP_ID
    public static String PARTNER_ID;    //商户号
    public static String nonceStr ;    //随机字符串
    public static String timeStamp ;    //时间戳
    public static String packageValue; //扩展字段
    public static final String API_KEY = "YOUR_API_KEY"; //API密钥，在商户平台设置
    /**
     * GetPrepayIdTask uses this value, not its own decoded reply, to build the PayReq.
     */
    public static String prepayId;  //预支付ID
    public static String LAST_ORDER =""; //最后的订单号
    public static String NOTIFY_URL ="http://www.weixin.qq.com/wxpay/pay.php";//异步通知地址
    public static final String WEIXIN_API = "https://api.mch.weixin.qq.com/pay/unifiedorder";
    public static final String WEIXIN_QUERY = "https://api.mch.weixin.qq.com/pay/orderquery";
    public static final String WEIXIN_CLOSE = "https://api.mch.weixin.qq.com/pay/closeorder";
    /**
     * Assigning this.orderid writes the shared static, not a per-instance field.
     */
    public WxTask(String parter,String callbackurl, String key,String orderid,String value ) {
        this.value = value;
        this.parter = parter;
        this.callbackurl = callbackurl;
        this.key =key;
        this.orderid=orderid;
    }

    @Override
    protected String doInBackground(String... params) {
        String retSrc = null;
        //签名算法
        String signSource = "parter="+parter+"&"+"type="+type+"&"+"value="+value+"&"+
                "orderid="+orderid+"&"+"callbackurl="+callbackurl+key;
            try {
                sign = MD5.getMD5(signSource);
                HttpPost request = new HttpPost ( url );
                JSONObject param = new JSONObject (  );
                param.put ( "parter",parter );
                param.put ( "type",type );
                param.put ( "value",value );
                param.put ( "orderid",orderid );
                param.put ( "callbackurl",callbackurl );
                param.put ( "sign",sign );

                System.out.println ( "param="+param );

                StringEntity stringEntity = new StringEntity ( param.toString () );
                request.setEntity ( stringEntity );
                HttpResponse httpResponse = new DefaultHttpClient (  ).execute ( request );
                retSrc = EntityUtils.toString ( httpResponse.getEntity ());
                System.out.println ( "retSrc="+retSrc );

                // All six keys are read before any static is assigned, so a reply missing one
                // leaves every static unchanged.
                JSONObject result = new JSONObject ( retSrc );
                String appId = result.getString ( "appId" );
                String partnerId = result.getString ( "partnerId" );
                String prePayid = result.getString ( "prepayId" );
                String noncestr = result.getString ( "nonceStr" );
                String timestamp = result.getString ( "timeStamp" );
                String packagevalue = result.getString ( "package" );
                APP_ID=appId;
                PARTNER_ID = partnerId;
                prepayId =prePayid;
                nonceStr =noncestr;
                timeStamp = timestamp;
                packageValue = packagevalue;
            }catch (Exception e){
                e.printStackTrace ();
            }

        // The result is the raw reply text, or null when the request itself failed.
        return retSrc;
    }

    /**
     * The statics, not this result, carry the data forward to GetPrepayIdTask.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

    }

}
