// Stand-in for Facebook's GraphRequest (com.facebook), written from the app's call sites:
// newMeRequest(token, callback), setParameters, executeAsync. No Graph API is reached: the /me
// fields kept with the token (from the host's login result) go to the callback as a JSONObject,
// posted on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = new JSONObject();
        if (accessToken != null) {
            try {
                me = new JSONObject(accessToken.me.toString());
            } catch (JSONException e) {
                me = new JSONObject();
            }
        }
        final JSONObject result = me;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(result, new GraphResponse());
                }
            }
        });
    }
}
