/*
 * Builds the <xml> request body for a unified order, reads an <xml> answer back into a
 * name-to-text map, and assembles the PayReq handed to WeChat with its MD5 sign. genProductArgs
 * and decodeXml work on their arguments only. genPayReq takes every field except prepayId from
 * WxTask's static fields, so those fields must already hold the gateway's answer before it runs.
 */
package com.example.jokers.payplatform;

import android.app.Activity;
import android.util.Xml;

import com.tencent.mm.sdk.modelpay.PayReq;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class WeiXinGenerate {

    public WeiXinGenerate(Activity context, List<Map<String,String>> list) {
    }

    /**
     * 统一下单的请求内容: <xml>下每个参数一个元素
     * */
    public static String genProductArgs(String orderid, String body, String value, String parter,
                                        String callbackurl, String type, String sign, String notifyUrl) {
        // Names and values alternate, so even indexes are element names and the element order is
        // fixed as written.
        String[] args = {"orderid", orderid, "body", body, "value", value, "parter", parter,
                "callbackurl", callbackurl, "type", type, "sign", sign, "notify_url", notifyUrl};
        try {
            XmlSerializer xml = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            xml.setOutput(writer);
            xml.startTag(null, "xml");
            for (int i = 0; i < args.length; i += 2) {
                xml.startTag(null, args[i]);
                // A null value leaves the element empty rather than dropping it.
                if (args[i + 1] != null) {
                    xml.text(args[i + 1]);
                }
                xml.endTag(null, args[i]);
            }
            xml.endTag(null, "xml");
            // endDocument flushes the serializer into writer; without it the returned string could
            // be incomplete.
            xml.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 解析应答的XML: <xml>下的元素名对应其文本
     * */
    public static Map<String,String> decodeXml(String content) {
        Map<String,String> xml = new HashMap<String, String>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(content));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Depth 2 is a direct child of the root, so
                // <xml><return_code>SUCCESS</return_code></xml> gives return_code=SUCCESS; if
                // parsing fails, the map keeps the entries read so far.
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    xml.put(parser.getName(), parser.nextText());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * 微信支付请求, 签名: appid,noncestr,package,partnerid,prepayid,timestamp 加 key 的MD5, 大写
     * */
    public static PayReq genPayReq(String prepayId) {
        PayReq req = new PayReq();
        req.appId = WxTask.APP_ID;
        req.partnerId = WxTask.PARTNER_ID;
        req.prepayId = prepayId;
        req.nonceStr = WxTask.nonceStr;
        req.timeStamp = WxTask.timeStamp;
        req.packageValue = WxTask.packageValue;
        // The names go in ascending order with the key last and the hex uppercased, which is how
        // WeChatPayTest recomputes the sign.
        req.sign = MD5.getMD5("appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
                + "&partnerid=" + req.partnerId + "&prepayid=" + prepayId + "&timestamp=" + req.timeStamp
                + "&key=" + WxTask.API_KEY).toUpperCase();
        return req;
    }
}
