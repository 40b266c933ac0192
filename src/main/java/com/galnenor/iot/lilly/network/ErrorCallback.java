/*
 * Callback contract that receives Volley's raw error plus a request tag and readable message.
 */
package com.galnenor.iot.lilly.network;

import com.android.volley.Response;

public interface ErrorCallback extends Response.ErrorListener {
    void onError(String tag, String msg);
}
