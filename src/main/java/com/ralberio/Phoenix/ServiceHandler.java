/*
 * Posts a JSON body to a web service method and returns the reply text. The target is url + "/" +
 * methodName. Every exception, network failures included, is caught and replaced by a fixed text
 * starting with "Error", which RemoteFetchService's callers detect by that prefix.
 */
package com.ralberio.Phoenix;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class ServiceHandler {

    public String makeServiceCall(String url, String methodName, JSONObject jsonObj) {

        try {

            Log.i("req url : --> ", url);
            Log.i("req method : --> ", methodName);
            Log.i("req data : --> ", jsonObj.toString());

            DefaultHttpClient httpClient = new DefaultHttpClient();

            URI uri = new URI(url);
            HttpPost httppost = new HttpPost(uri + "/" + methodName);

            StringEntity se = new StringEntity(jsonObj.toString());
            se.setContentType(new BasicHeader("Content-Type", "application/json"));

            httppost.setEntity(se);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json; charset=utf-8");

            // A blocking network call; RemoteFetchService runs it on its worker thread.
            HttpResponse httpResponse = httpClient.execute(httppost);
            // Get hold of the response entity
            HttpEntity entity = httpResponse.getEntity();
            InputStream instream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
            StringBuffer sb = new StringBuffer();
            String line = null;
            // Lines are joined with no separator, so any newlines in the reply are dropped, which
            // does not affect JSON parsing.
            while ((line = reader.readLine()) != null)
                sb.append(line);
            String response = sb.toString();
            Log.i("res : --> ", response);
            return response;

        } catch (Exception e) {
            e.printStackTrace();
        }
        String response = "Error:Check Internet Connectivity!";
        Log.i("response", response);
        return response;
    }
}
