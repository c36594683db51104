/*
 * Sends one POST with a UTF-8 text body through Apache HttpClient and returns the raw bytes of the
 * answer.
 */
package com.example.jokers.payplatform;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Util {

    /**
     * POST请求, 返回应答的内容, 失败时返回null
     * */
    public static byte[] httpPost(String url, String entity) {
        try {
            HttpPost request = new HttpPost(url);
            request.setEntity(new StringEntity(entity, "UTF-8"));
            HttpResponse httpResponse = new DefaultHttpClient().execute(request);
            // The body comes back whatever the status code is; any exception prints its trace and
            // gives null, so callers must test for null.
            return EntityUtils.toByteArray(httpResponse.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
