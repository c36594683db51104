// Stand-ins for the two payment servers that payplatform posts to and no machine here reaches,
// written from the tasks that call them (JDK only):
// - the charge gateway, http://charge.example/appCharge.aspx, on 127.0.0.1:80;
// - WeChat's unified order, https://api.mch.weixin.qq.com/pay/unifiedorder, on 127.0.0.1:443,
//   with the self-signed certificate in stubs/weixin.p12.
// stubs/hosts points both names here. Start both from the project root: java stubs/servers/PayServers.java
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PayServers {
    // the gateway's settings: its one merchant, and what it hands that merchant's app
    public static final String MERCHANT_ID = "10001";
    public static final String MERCHANT_KEY = "merchant-key-10001";
    public static final String ALIPAY_PARTNER = "2088000000000001";
    public static final String ALIPAY_SELLER = "pay@charge.example";
    public static final String WEIXIN_APP_ID = "wx0000000000000001";
    public static final String WEIXIN_PARTNER_ID = "1900000001";
    static final String NOTIFY_URL = "http://charge.example/notify.aspx";
    static final String KEYSTORE = "stubs/weixin.p12";
    static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final SecureRandom random = new SecureRandom();
    private static KeyPair alipayKeys;
    private static boolean started;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("charge gateway on 127.0.0.1:80, unified order on 127.0.0.1:443");
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        alipayKeys = generator.generateKeyPair();
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        gateway.createContext("/appCharge.aspx", PayServers::charge);
        gateway.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer weixin = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        weixin.setHttpsConfigurator(new HttpsConfigurator(ssl));
        weixin.createContext("/pay/unifiedorder", PayServers::unifiedOrder);
        weixin.start();
        started = true;
    }

    /** POST /appCharge.aspx: the task's JSON, signed with the merchant's key. */
    static void charge(HttpExchange exchange) throws IOException {
        Map<String, String> order = new HashMap<>();
        Matcher field = JSON_FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (field.find()) {
            order.put(field.group(1), field.group(2).replaceAll("\\\\(.)", "$1"));
        }
        String type = order.get("type");
        String answer;
        if (!MERCHANT_ID.equals(order.get("parter"))) {
            answer = json("error", "unknown merchant");
        } else if (!signed(order)) {
            answer = json("error", "sign error");
        } else if ("1003".equals(type)) {
            answer = json("partner", ALIPAY_PARTNER, "sellerId", ALIPAY_SELLER,
                    "privateKey", Base64.getEncoder().encodeToString(alipayKeys.getPrivate().getEncoded()),
                    "notifyUrl", NOTIFY_URL, "orderID", MERCHANT_ID + "-" + order.get("orderid"));
        } else if ("1004".equals(type)) {
            answer = json("appId", WEIXIN_APP_ID, "partnerId", WEIXIN_PARTNER_ID, "prepayId", "wx" + randomHex(14),
                    "nonceStr", randomHex(16), "timeStamp", String.valueOf(System.currentTimeMillis() / 1000),
                    "package", "Sign=WXPay");
        } else {
            answer = json("error", "unknown type");
        }
        reply(exchange, answer, "application/json");
    }

    /** POST /pay/unifiedorder: the <xml> order that WeiXinGenerate.genProductArgs makes. */
    static void unifiedOrder(HttpExchange exchange) throws IOException {
        Map<String, String> order = new HashMap<>();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            if (!root.getTagName().equals("xml")) {
                throw new IllegalArgumentException(root.getTagName());
            }
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                order.put(node.getNodeName(), node.getTextContent());
            }
        } catch (Exception e) {
            reply(exchange, xml("return_code", "FAIL", "return_msg", "XML格式错误"), "text/xml");
            return;
        }
        String orderid = order.get("orderid");
        if (!signed(order)) {
            reply(exchange, xml("return_code", "FAIL", "return_msg", "签名错误"), "text/xml");
        } else if (orderid == null || orderid.isEmpty() || !positive(order.get("value"))) {
            reply(exchange, xml("return_code", "SUCCESS", "return_msg", "OK", "result_code", "FAIL",
                    "err_code", "PARAM_ERROR", "err_code_des", "orderid or value is invalid"), "text/xml");
        } else {
            // WeChat's success answer also carries appid, mch_id, nonce_str and its own sign; this
            // stub sends none of them.
            reply(exchange, xml("return_code", "SUCCESS", "return_msg", "OK", "result_code", "SUCCESS",
                    "prepay_id", "wx" + randomHex(14), "trade_type", "APP"), "text/xml");
        }
    }

    /** Both servers take the merchant's sign: MD5 of parter, type, value, orderid, callbackurl and the key. */
    static boolean signed(Map<String, String> order) {
        return hex(md5("parter=" + order.get("parter") + "&type=" + order.get("type") + "&value=" + order.get("value")
                + "&orderid=" + order.get("orderid") + "&callbackurl=" + order.get("callbackurl") + MERCHANT_KEY), 32)
                .equals(order.get("sign"));
    }

    static boolean positive(String amount) {
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static byte[] md5(String source) {
        try {
            return MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes, int digits) {
        return String.format("%0" + digits + "x", new BigInteger(1, bytes));
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b, bytes * 2);
    }

    static String json(String... fields) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < fields.length; i += 2) {
            out.append(i == 0 ? "\"" : ",\"").append(fields[i]).append("\":\"")
                    .append(fields[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return out.append('}').toString();
    }

    static String xml(String... fields) {
        StringBuilder out = new StringBuilder("<xml>");
        for (int i = 0; i < fields.length; i += 2) {
            out.append('<').append(fields[i]).append("><![CDATA[").append(fields[i + 1])
                    .append("]]></").append(fields[i]).append('>');
        }
        return out.append("</xml>").toString();
    }

    static void reply(HttpExchange exchange, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
