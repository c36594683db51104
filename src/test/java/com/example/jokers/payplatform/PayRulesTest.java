/*
 * Checks three rules on their own: SignUtils signatures verify with the matching public key and
 * stay on one line, PayResult keeps braces inside result, and GetPrepayIdTask.genOrderId starts
 * with the current date and 24-hour hour.
 */
package com.example.jokers.payplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.example.jokers.payplatform.yikazhifu.PayResult;
import com.example.jokers.payplatform.yikazhifu.SignUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    @Test
    public void signUtilsSignatureVerifiesWithThePublicKey() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String sign = SignUtils.sign("partner=\"2088\"&total_fee=\"0.01\"",
                Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT));
        // A newline here would mean the signature was encoded with line wrapping.
        assertFalse(sign.contains("\n"));
        Signature verify = Signature.getInstance("SHA1withRSA");
        verify.initVerify(keys.getPublic());
        verify.update("partner=\"2088\"&total_fee=\"0.01\"".getBytes("UTF-8"));
        assertTrue(verify.verify(Base64.decode(sign, Base64.DEFAULT)));
    }

    @Test
    public void payResultTakesItsThreeParts() {
        PayResult result = new PayResult("resultStatus={9000};memo={ok};result={a=\"1\";b={2}}");
        assertEquals("9000", result.getResultStatus());
        assertEquals("ok", result.getMemo());
        // The braces and the ; inside result survive because the match ends only at a } that is
        // followed by ; or the end.
        assertEquals("a=\"1\";b={2}", result.getResult());
    }

    @Test
    public void genOrderIdIsTheDateAndTimeInFourteenDigits() {
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // At hour 0 a 12-hour hh pattern would print 12 rather than 00, so only a 24-hour hour
        // passes the comparison below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-" + utcHour + ":00")); // an hour of 0 here
        try {
            String id = GetPrepayIdTask.genOrderId();
            assertEquals(14, id.length());
            assertEquals(new SimpleDateFormat("yyyyMMddHH", Locale.US).format(new Date()), id.substring(0, 10));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
