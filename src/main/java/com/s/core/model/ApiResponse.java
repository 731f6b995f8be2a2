/*
 * Parses an API answer into public fields, and never throws on a bad body: any JSON error leaves
 * success false and puts the parse message in errorMessage.
 */
package com.s.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API answer {"code": 0, "message": "...", "data": {...}}; code 0 is success.
 */
public class ApiResponse {

    public boolean success;
    public String errorMessage;
    public JSONObject data = new JSONObject();

    public ApiResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // getInt throws when "code" is missing or not numeric, which skips to the catch with
            // success still false.
            success = json.getInt("code") == 0;
            errorMessage = json.optString("message");
            // data keeps its empty default when "data" is absent or not an object, so readers need
            // no null check.
            if (json.optJSONObject("data") != null) {
                data = json.getJSONObject("data");
            }
        } catch (JSONException e) {
            errorMessage = "服务器响应格式错误: " + e.getMessage();
        }
    }
}
