/*
 * Pays for an order through the WeChat channel (type "1004") in three stages on the AsyncTask
 * thread model. The constructor builds the MD5 order signature, onPreExecute shows a progress
 * dialog, and doInBackground posts product arguments to the WeChat unified-order endpoint and
 * decodes the XML reply into a map. onPostExecute closes the dialog and, when both return_code and
 * result_code are SUCCESS, builds a PayReq and sends it through the WeChat API. It depends on
 * WxTask having already run, because it reads APP_ID, prepayId and orderid from WxTask's static
 * fields.
 */
package com.example.jokers.payplatform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPrepayIdTask extends AsyncTask<String,Void,Map<String,String>>
{

    private ProgressDialog dialog;
    private IWXAPI api;
    String parter;
    String type = "1004";
    String orderid;
    String callbackurl;
    String key;
    String body = "易卡支付";
    String gName = "易卡支付";
    String value;
    String signSource;
    String sign ;
    private List<Map<String,String>> list;
    private Map<String,String> map;
    String prepayId;
    public Activity context;

    /**
     * The key is appended straight after the callback URL with no separator; for parter=P,
     * value=1, orderid=O, callbackurl=C, key=K the source is
     * "parter=P&type=1004&value=1&orderid=O&callbackurl=CK". The sign is computed once here, so
     * changing the fields later does not re-sign.
     */
    public GetPrepayIdTask(Activity context, String parter, String callbackurl, String key, String orderid, String value){
        this.context = context;
        this.value = value;
        this.parter = parter;
        this.callbackurl = callbackurl;
        this.key = key;
        this.orderid = orderid;
        this.signSource = "parter="+parter+"&"+"type="+type+"&"+"value="+value+"&"+
                "orderid="+orderid+"&"+"callbackurl="+callbackurl+key;
        this.sign = MD5.getMD5(signSource);

    }
    @Override
    protected void onPreExecute() {
        // The dialog stays open until onPostExecute dismisses it.
        dialog = ProgressDialog.show(context, "提示", "正在支付中");

    }

    @Override
    protected Map<String,String> doInBackground(String... params) {

        // APP_ID is the static that WxTask fills from its server reply; the api instance is kept
        // in a field so onPostExecute can send the payment request with it.
        api = WXAPIFactory.createWXAPI(context, WxTask.APP_ID,true);
        api.registerApp(WxTask.APP_ID);
        String entity;

        entity = WeiXinGenerate.genProductArgs(orderid,body, value, parter,callbackurl,type,sign,WxTask.NOTIFY_URL);

        byte[] buf = Util.httpPost(WxTask.WEIXIN_API, entity);
        // A null HTTP body becomes an empty string, so decodeXml still receives a String.
        String content = buf == null ? "" : new String(buf);
        return WeiXinGenerate.decodeXml(content);
    }

    @Override
    protected void onPostExecute(Map<String,String> result) {

        JSONObject json = new JSONObject(result);
        try {
            String sign = json.getString("sign");
            // The rows below are built only when the "sign" entry's text is the literal "sign". A
            // missing "sign" key throws JSONException, which is caught here, and execution still
            // continues to the dialog handling.
            if(sign.equals("sign")){
                list = new ArrayList<Map<String, String>>();
                JSONArray array = json.getJSONArray("sign");
                for(int i=0;i<array.length();i++){
                    JSONObject js = array.getJSONObject(i);
                    String appId = js.getString("appId");
                    String partnerId = js.getString ( "partnerId" );
                    String prepayId = js.getString("prepayId");
                    String nonceStr = js.getString("nonceStr");
                    String timeStamp = js.getString("timeStamp");
                    String package1 = js.getString("package");
                    map = new ArrayMap <String, String>(  );
                    map.put ( "appId",appId );
                    map.put ( "partnerId",partnerId );
                    map.put("prepayId",prepayId);
                    map.put("nonceStr",nonceStr);
                    map.put ( "timeStamp",timeStamp );
                    map.put("package",package1);
                    list.add(map);
                }
                new WeiXinGenerate(context,list);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
        // Putting the constant first means a reply without return_code counts as failure instead
        // of throwing.
        if(!"SUCCESS".equalsIgnoreCase(result.get("return_code"))){
            dialog=ProgressDialog.show(context,"","");
            dialog.dismiss();
        }else{
            String  result_code =result.get("result_code");
            if(result_code.equalsIgnoreCase("SUCCESS")){
                // The prepay id and order id come from WxTask's statics, not from the decoded
                // reply in result.
                prepayId = WxTask.prepayId;
                orderid = WxTask.orderid;
                PayReq req = WeiXinGenerate.genPayReq(prepayId) ;
                api.sendReq(req);

            }else if(result_code.equalsIgnoreCase("FAIL")){
                String err_code =result.get("err_code");
                Log.i("LIBO",err_code);
            }


        }

    }



    /**
     * 生成订单号, 按照当前年月日时分秒
     * */
    public static String genOrderId(){
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // Calendar.MONTH is zero-based, hence month+1, and %02d pads each field, so month index 0
        // becomes "01" and hour 9 becomes "09", giving a 14-digit year-to-second string.
        return String.format(Locale.US, "%d%02d%02d%02d%02d%02d", year, month+1, day, hour, minute, second);
    }



}
