/*
 * Wraps an HTTP reply to a Request, reading its body, headers and status once in the constructor.
 * It is marked valid only when the body parses as a JSON object and response.ok() holds.
 * getPayload decodes lazily: it takes the body's response_payload string, Base64-decodes it, and
 * decrypts it with AES-256 using a password from app meta-data. It then parses the plaintext as
 * JSON, or for rewards requests wraps it as a rewards array.
 */
package com.fenlania.internal.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Base64;

import com.fenlania.internal.Services;
import com.fenlania.internal.sync.Request;
import com.fenlania.internal.util.Logger;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.List;
import java.util.Map;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SurveyResponse {
    private static final int ITERATION_COUNT = 10000;
    private Request request = null;
    private Map<String, List<String>> headers;
    private int statusCode;
    private String body;
    private JSONObject bodyJson;
    private JSONObject payload;
    private boolean valid;

    SurveyResponse(Request request, HttpRequest response) {
        try {
            this.request = request;
            this.body = response.body("utf-8");
            this.headers = response.headers();
            this.statusCode = response.code();
            // A body that is not JSON leaves valid false.
            this.bodyJson = new JSONObject(this.body);
            // Because this runs last, a failure reading the headers or status code also leaves
            // valid false, while fields read before the failure keep their values.
            this.valid = response.ok();
        }
        catch(Exception e) {
            Logger.logException(request.getName() + " " + e.getMessage(), e);
            this.valid = false;
        }
    }

    @Nullable
    private static JSONObject decodePayload(JSONObject payload, boolean isRewards) {
        // A call from the UI thread only logs a warning; the key derivation and decryption still
        // run on that thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Logger.logWarning("Running on the main thread");
        }
        try {
            byte[] cipherTextArray = Base64.decode(payload.getString("response_payload"), Base64.NO_WRAP);
            // The key is derived from the password over ITERATION_COUNT rounds, so this value sets
            // the cost of every decode.
            JNCryptor aesEncryption = new AES256JNCryptor(ITERATION_COUNT);
            byte[] decryptedTextArray;
            try {
                // The password is the app's setting: its manifest's meta-data "com.fenlania.PAYLOAD_PASSWORD".
                Context context = Services.getInstance().getContext();
                String password = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("com.fenlania.PAYLOAD_PASSWORD");
                decryptedTextArray = aesEncryption.decryptData(cipherTextArray, password.toCharArray());
            }
            catch (CryptorException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A wrong password, corrupt ciphertext or missing package info yields null instead
                // of throwing.
                return null;
            }
            JSONObject payloadJson = null;
            if (isRewards) {
                String rewards = new String(decryptedTextArray);
                // The plaintext 0 means no rewards and yields null; anything else must parse as a
                // JSON array and is stored under a rewards key.
                if (!rewards.equals("0")) {
                    payloadJson = new JSONObject();
                    payloadJson.put("rewards", new JSONArray(rewards));
                }
            }
            else {
                // The bytes become a String with the platform default charset before parsing.
                payloadJson = new JSONObject(new String(decryptedTextArray));
            }
            return payloadJson;
        }
        catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        }
        catch (NullPointerException npEx) {
            npEx.printStackTrace();
        }
        return null;
    }

    public Request getRequest() {
        return request;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public JSONObject getPayload() {
        // A null result is not cached, so a failed decode is tried again on each call.
        if (payload == null) {
            payload = decodePayload(this.bodyJson, request.isRewardsRequest());
        }
        return payload;
    }

    public boolean isValid() {
        return valid;
    }
}
