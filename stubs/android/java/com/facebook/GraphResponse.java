// Stand-in for Facebook's GraphResponse (com.facebook): the app only receives it beside the
// /me JSONObject in GraphRequest.GraphJSONObjectCallback.
package com.facebook;

public final class GraphResponse {

    GraphResponse() {
    }
}
