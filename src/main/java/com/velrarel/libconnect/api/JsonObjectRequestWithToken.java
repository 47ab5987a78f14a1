/*
 * Builds a Volley JSON request whose headers carry the token given to setToken as a bearer token.
 * getHeaders reads the token only when Volley asks for headers, so setToken has to come before the
 * request is sent.
 */
package com.velrarel.libconnect.api;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request that sends the service's token in the Authorization header.
 */
public class JsonObjectRequestWithToken extends JsonObjectRequest implements RequestWithToken {
    private String mToken;

    public JsonObjectRequestWithToken(int method, String url, JSONObject jsonRequest,
                                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public void setToken(String token) {
        mToken = token;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The map holds only the Authorization header; the superclass's headers are not merged in.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + mToken);
        return headers;
    }
}
