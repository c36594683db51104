/*
 * Picks the three named values out of a raw payment answer so each can be read by name; any part
 * missing from the answer reads as null.
 */
package com.example.jokers.payplatform.yikazhifu;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝SDK的应答: resultStatus={..};memo={..};result={..}
 * */
public class PayResult {

    /**
     * The lazy group stops at the first } that is followed by ; or the end, so
     * result={a="1";b={2}} yields a="1";b={2}.
     */
    private static final Pattern PART = Pattern.compile("(resultStatus|memo|result)=\\{(.*?)\\}(?=;|$)");
    private Map<String,String> parts = new HashMap<String, String>();

    public PayResult(String rawResult) {
        Matcher matcher = PART.matcher(rawResult);
        while (matcher.find()) {
            parts.put(matcher.group(1), matcher.group(2));
        }
    }

    public String getResultStatus() {
        return parts.get("resultStatus");
    }

    public String getMemo() {
        return parts.get("memo");
    }

    public String getResult() {
        return parts.get("result");
    }
}
