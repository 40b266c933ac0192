/*
 * Builds Volley requests for a JSON API, a version-check endpoint and logo images, and adds them
 * to the shared request queue from IoTApplication, reached through a lazily created singleton.
 * Every request method first clears the queue's whole cache and calls cancelAll before enqueuing,
 * and the JSON requests write their tag into the parsed object so a shared listener can tell
 * replies apart. A Cookie header is attached when the cookie is non-empty; the POST paths also
 * inflate gzip responses via isGzipped and gunzipBody, and postJson can compress its body with
 * gzipJson. Network failures are mapped to localized string resources and passed with the tag to
 * ErrorCallback.onError. Retries are disabled, using the static timeoutMs or five seconds for
 * version checks.
 */
package com.galnenor.iot.lilly.network;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequestUtil {

    /**
     * Lazily creates the single instance with double-checked locking: the outer null test skips
     * the lock once the instance exists, and the inner test stops two threads that both saw null
     * from each creating one.
     */
    public static VolleyRequestUtil getInstance() {
        if (instance == null) {
            synchronized (VolleyRequestUtil.class) {
                if (instance == null) {
                    instance = new VolleyRequestUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Private so instances come only from getInstance.
     */
    private VolleyRequestUtil() {
    }

    /**
     * Returns true when any header named Content-Encoding, in any letter case, has a value
     * containing "gzip"; for example "x-gzip" counts, while "deflate" or a missing header gives
     * false. Entries with null values are skipped, and the map itself must not be null.
     */
    private boolean isGzipped(Map<String, String> headers) {
        Set<String> keys = headers.keySet();
        for (String key : keys) {
            String value = headers.get(key);
            if (value == null)
                continue;
            if ("Content-Encoding".equalsIgnoreCase(key)) {
                if (value.contains("gzip")) {
                    return true;
                }
            }
        }
        return false;
    }

    private String gunzipBody(NetworkResponse response, String defaultCharset) {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            // Inflates the whole body in memory, one byte per read call, then decodes it with the
            // charset from the Content-Type header, or defaultCharset when none is given.
            GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(response.data));
            int i;
            while ((i = is.read()) != -1) {
                outputStream.write(i);
            }
            is.close();
            return new String(outputStream.toByteArray(), HttpHeaderParser.parseCharset(response.headers, defaultCharset));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Compresses the JSON text of jsonObject into a complete gzip byte array held in memory.
     */
    private byte[] gzipJson(JSONObject jsonObject) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            // getBytes() without an argument encodes with the platform default charset.
            byte[] bytes = jsonObject.toString().getBytes();
            gzipOutputStream.write(bytes);
            // Closing the gzip stream writes the remaining compressed data and the gzip trailer,
            // so it must happen before toByteArray or the output would be incomplete.
            gzipOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException, in which case the request would send an empty body.
        return new byte[0];
    }

    /**
     * Sends a GET to the API base path plus url and delivers the parsed JSON to listener;
     * errorCallback receives both the mapped message through onError and the VolleyError through
     * its ErrorListener side.
     */
    public void get(final Context context, String url, final String tag, final String cookie, Response.Listener<JSONObject> listener,
                    final ErrorCallback errorCallback) {
        // Empties the queue's entire shared cache, not only this URL's entry, so this GET goes to
        // the network.
        IoTApplication.getRequestQueue().getCache().clear();
        // Cancels pending requests the queue matches to this tag, so an older reply for the same
        // tag is not delivered.
        IoTApplication.getRequestQueue().cancelAll(tag);
        String fullUrl = "https://api.example/iot/" + url;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, fullUrl, null, listener, errorCallback) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // With a cookie, the returned map holds only the Cookie header and replaces the
                // default headers; an empty or null cookie falls back to the defaults.
                if (!TextUtils.isEmpty(cookie)) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", cookie);
                    return headers;
                }

                return super.getHeaders();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Decodes with the response's declared charset, defaulting to UTF-8.
                    String raw = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject jsonObject = new JSONObject(raw);
                    // Stamps the request tag into the body, overwriting any "tag" field the server
                    // sent, so one listener shared by several requests can tell which one replied.
                    jsonObject.put("tag", tag);

                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                Log.e(TAG, "parseNetworkError: error= " + error);
                Resources resources = context.getResources();
                String errMsg;
                // NoConnectionError is a subclass of NetworkError, so it has to be tested before
                // NetworkError or it would be reported as a generic network error; the other
                // tested types sit directly under VolleyError.
                if (error instanceof TimeoutError) {
                    errMsg = resources.getString(R.string.timeout_error);
                } else if (error instanceof NoConnectionError) {
                    errMsg = resources.getString(R.string.no_connection_error);
                } else if (error instanceof AuthFailureError) {
                    errMsg = resources.getString(R.string.auth_failure_error);
                } else if (error instanceof ServerError) {
                    errMsg = resources.getString(R.string.server_error);
                } else if (error instanceof NetworkError) {
                    errMsg = resources.getString(R.string.network_error);
                } else if (error instanceof ParseError) {
                    errMsg = resources.getString(R.string.parse_error);
                } else {
                    errMsg = resources.getString(R.string.unknown_error);
                }
                // Volley runs parseNetworkError on its network dispatcher thread, so onError is
                // called off the main thread; the returned error is then also delivered to
                // errorCallback as the request's ErrorListener.
                if (errorCallback != null) {
                    errorCallback.onError(tag, errMsg);
                }
                return error;
            }
        };
        request.setTag(tag);
        // One attempt only: zero retries with the shared timeoutMs and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1.0f));
        IoTApplication.getRequestQueue().add(request);
    }

    /**
     * Like get, but POSTs params as JSON, advertises gzip responses when a cookie is present, and
     * can compress the request body.
     */
    public void postJson(final Context context, String url, final String tag, final String cookie, final JSONObject params,
                         Response.Listener<JSONObject> listener, final ErrorCallback errorCallback) {
        IoTApplication.getRequestQueue().getCache().clear();
        IoTApplication.getRequestQueue().cancelAll(tag);

        String fullUrl = "https://api.example/iot/" + url;
        // params goes to the superclass, which serializes it as the default body used whenever
        // compression does not apply.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, fullUrl, params, listener, errorCallback) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (!TextUtils.isEmpty(cookie)) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", cookie);
                    // Accept-Encoding is sent only when a cookie is present; without one
                    // super.getHeaders is used and the server gets no gzip hint.
                    headers.put("Accept-Encoding", "gzip,deflate");
                    // Content-Encoding gzip is declared for the tags whose body getBody gzips.
                    if (tag != null && tag.contains("36_")) {
                        headers.put("Content-Encoding", "gzip");
                    }
                    return headers;
                }

                return super.getHeaders();
            }

            // Requests tagged "36_" send their JSON body gzip-compressed when they have a cookie,
            // as only then getHeaders declares it
            @Override
            public byte[] getBody() {
                // For example, tag "A36_1" with a cookie is compressed, while the same tag without
                // a cookie goes out as plain JSON.
                if (!TextUtils.isEmpty(cookie) && tag != null && tag.contains("36_")) {
                    return gzipJson(params);
                } else {
                    return super.getBody();
                }
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String raw;
                    // The choice follows the response's own headers, so a plain body is decoded
                    // directly even though gzip was requested.
                    if (isGzipped(response.headers)) {
                        raw = gunzipBody(response, "utf-8");
                    } else {
                        raw = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    }
                    JSONObject jsonObject = new JSONObject(raw);
                    jsonObject.put("tag", tag);
                    // url is the relative path passed in, so only an exact "account/login/" call
                    // copies Set-Cookie into the JSON for the listener to read; if the header is
                    // absent, putting null removes the key instead of storing it.
                    if ("account/login/".equals(url)) {
                        jsonObject.put("Set-Cookie", response.headers.get("Set-Cookie"));
                    }

                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    // A malformed body is reported here with the parse_error message and the tag,
                    // on the network thread that parses responses.
                    errorCallback.onError(tag, context.getResources().getString(R.string.parse_error));
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                Resources resources = context.getResources();
                String errMsg;
                if (error instanceof TimeoutError) {
                    errMsg = resources.getString(R.string.timeout_error);
                } else if (error instanceof NoConnectionError) {
                    errMsg = resources.getString(R.string.no_connection_error);
                } else if (error instanceof AuthFailureError) {
                    errMsg = resources.getString(R.string.auth_failure_error);
                } else if (error instanceof ServerError) {
                    errMsg = resources.getString(R.string.server_error);
                } else if (error instanceof NetworkError) {
                    errMsg = resources.getString(R.string.network_error);
                } else if (error instanceof ParseError) {
                    errMsg = resources.getString(R.string.parse_error);
                } else {
                    errMsg = resources.getString(R.string.unknown_error);
                }
                if (errorCallback != null) {
                    errorCallback.onError(tag, errMsg);
                }
                return error;
            }
        };
        request.setTag(tag);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1.0f));
        IoTApplication.getRequestQueue().add(request);
    }

    /**
     * Variant keyed by an int tag that returns the queued request so the caller can keep a handle
     * on it; it always sends Accept-Encoding and never compresses the body.
     */
    public JsonObjectRequest postWithTag(final Context context, String url, final int tag, final String cookie, final JSONObject params,
                                         Response.Listener<JSONObject> listener, final ErrorCallback errorCallback) {
        IoTApplication.getRequestQueue().getCache().clear();
        // The int tag is boxed to an Integer for cancelAll, setTag and the JSON "tag" field, while
        // onError receives its decimal string, e.g. 12 becomes "12".
        IoTApplication.getRequestQueue().cancelAll(tag);

        String fullUrl = "https://api.example/iot/" + url;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, fullUrl, params, listener, errorCallback) {

            @Override
            public Map<String, String> getHeaders() {
                // A fresh map on every call, so Cookie is added only when non-empty and the
                // default headers are not kept.
                Map<String, String> headers = new HashMap<>();
                if (!TextUtils.isEmpty(cookie)) {
                    headers.put("Cookie", cookie);
                }
                headers.put("Accept-Encoding", "gzip,deflate");
                return headers;
            }

            @Override
            public byte[] getBody() {
                // Delegates unchanged, so params go out as plain JSON text.
                return super.getBody();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String raw;
                    if (isGzipped(response.headers)) {
                        raw = gunzipBody(response, "utf-8");
                    } else {
                        raw = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    }
                    JSONObject jsonObject = new JSONObject(raw);
                    jsonObject.put("tag", tag);
                    if ("account/login/".equals(url)) {
                        jsonObject.put("Set-Cookie", response.headers.get("Set-Cookie"));
                    }

                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                Resources resources = context.getResources();
                String errMsg;
                if (error instanceof TimeoutError) {
                    errMsg = resources.getString(R.string.timeout_error);
                } else if (error instanceof NoConnectionError) {
                    errMsg = resources.getString(R.string.no_connection_error);
                } else if (error instanceof AuthFailureError) {
                    errMsg = resources.getString(R.string.auth_failure_error);
                } else if (error instanceof ServerError) {
                    errMsg = resources.getString(R.string.server_error);
                } else if (error instanceof NetworkError) {
                    errMsg = resources.getString(R.string.network_error);
                } else if (error instanceof ParseError) {
                    errMsg = resources.getString(R.string.parse_error);
                } else {
                    errMsg = resources.getString(R.string.unknown_error);
                }
                if (errorCallback != null) {
                    errorCallback.onError(Integer.toString(tag), errMsg);
                }
                // Unlike get and postJson, this hands null back to Volley instead of the original
                // error.
                return null;
            }
        };
        request.setTag(tag);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1.0f));
        IoTApplication.getRequestQueue().add(request);

        return request;
    }

    /**
     * url is appended after the '?' of the version-check endpoint, so it must already be an
     * encoded query string such as "a=1"; no cookie is sent.
     */
    public void checkVersion(final Context context, String url, Response.Listener<JSONObject> listener, final ErrorCallback errorCallback) {
        IoTApplication.getRequestQueue().getCache().clear();
        IoTApplication.getRequestQueue().cancelAll("http://update.example/download/app/android/iot/check_version_pro.php?" + url);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://update.example/download/app/android/iot/check_version_pro.php?" + url, null, listener, errorCallback) {

            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                Resources resources = context.getResources();
                String errMsg;
                if (error instanceof TimeoutError) {
                    errMsg = resources.getString(R.string.timeout_error);
                } else if (error instanceof NoConnectionError) {
                    errMsg = resources.getString(R.string.no_connection_error);
                } else if (error instanceof AuthFailureError) {
                    errMsg = resources.getString(R.string.auth_failure_error);
                } else if (error instanceof ServerError) {
                    errMsg = resources.getString(R.string.server_error);
                } else if (error instanceof NetworkError) {
                    errMsg = resources.getString(R.string.network_error);
                } else if (error instanceof ParseError) {
                    errMsg = resources.getString(R.string.parse_error);
                } else {
                    errMsg = resources.getString(R.string.unknown_error);
                }
                if (errorCallback != null) {
                    // The tag given to onError and written into the JSON is the fixed endpoint
                    // prefix without the query, so every version check shares it.
                    errorCallback.onError("http://update.example/download/app/android/iot/check_version_pro.php?", errMsg);
                }
                return error;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String raw = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    JSONObject jsonObject = new JSONObject(raw);
                    jsonObject.put("tag", "http://update.example/download/app/android/iot/check_version_pro.php?");

                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        request.setTag("http://update.example/download/app/android/iot/check_version_pro.php?");
        // Version checks give up after 5 seconds with no retry, instead of using the 60-second
        // timeoutMs.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        IoTApplication.getRequestQueue().add(request);
    }

    /**
     * Fetches an image from an absolute url, decoded to fit within 60x60 pixels with CENTER_INSIDE
     * and RGB_565, which uses 2 bytes per pixel and drops alpha; the error listener is null, so
     * failures are only logged.
     */
    public void loadLogo(String url, final String cookie, Response.Listener<Bitmap> listener) {
        IoTApplication.getRequestQueue().getCache().clear();
        // A fixed tag means that starting a new logo load cancels one still pending.
        final String tag = "315";
        IoTApplication.getRequestQueue().cancelAll(tag);
        ImageRequest request = new ImageRequest(url, listener, 60, 60, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, null) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                if (!TextUtils.isEmpty(cookie)) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", cookie);
                    return headers;
                }

                return super.getHeaders();
            }

            @Override
            protected VolleyError parseNetworkError(VolleyError error) {
                Log.e(TAG, "getLogo--parseNetworkError: error= " + error);
                return error;
            }
        };
        request.setTag(tag);
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1.0f));
        IoTApplication.getRequestQueue().add(request);
    }

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile VolleyRequestUtil instance;
    private final String TAG = "VolleyRequestUtil";
    /**
     * Static and shared by get, postJson, postWithTag and loadLogo, so changing it affects every
     * later request from those methods.
     */
    private static int timeoutMs = 60000;


}
