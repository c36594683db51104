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
import java.util.Calendar;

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
        assertEquals("a=\"1\";b={2}", result.getResult());
    }

    @Test
    public void genOrderIdStartsWithTodaysDate() {
        Calendar cal = Calendar.getInstance();
        assertTrue(GetPrepayIdTask.genOrderId().startsWith(
                "" + cal.get(Calendar.YEAR) + (cal.get(Calendar.MONTH) + 1) + cal.get(Calendar.DAY_OF_MONTH)));
    }
}
