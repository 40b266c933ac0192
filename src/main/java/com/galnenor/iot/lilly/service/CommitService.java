/*
 * Works one pass at a time: a start queues loadPending on the single worker thread, and uploadNext
 * sends one order and returns. The reply arrives on the main thread and is passed back to the
 * worker as handleReply, which records the result and calls uploadNext for the next order. When
 * the list is empty, endPass runs on the main thread, where the running and again flags live, and
 * either starts another pass or stops the service. The worker-thread fields pending, current and
 * currentSize are therefore never touched by two tasks at once.
 */
package com.galnenor.iot.lilly.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.ble.scan.SensorReading;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads the received orders that are not yet committed, one at a time, each with its readings,
 * to {@code order/commit/} (tag "36_" + number, so the body goes gzip-compressed). The body is the
 * order's fastjson fields plus "temperatures": [{seq_no, time (ms), temperature}]. A reply with
 * result 200 (stored, with the server's order_id) or 4003 (already received) marks the order
 * committed; anything else leaves it for the next start. Each reply is broadcast as
 * {@code mmc.iot.lilly.action.upload_result} with upload_result (43 committed, 44 still pending),
 * mac, number, resultCode (1 for 4003, else 0) and order_id. The upload progress of each order's
 * readings is posted on the EventBus as a SensorReading of type "upload_status".
 *
 * <p>Started with no extras whenever there may be something to upload. A start during a pass runs
 * one more pass after it, so orders saved meanwhile go too. Database work runs on a worker thread.
 */
public class CommitService extends Service implements Response.Listener<JSONObject>, ErrorCallback {
    public static final String ACTION_UPLOAD_RESULT = "mmc.iot.lilly.action.upload_result";
    private final String tag = "CommitService";

    /**
     * Brings endPass back to the main thread, the only thread that reads or writes running and
     * again.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so loadPending, uploadNext and handleReply run strictly one after another and
     * share pending, current and currentSize without locks.
     */
    private ExecutorService executor;
    private OrderDatabase database;

    /**
     * Orders still to send in this pass; uploadNext removes them from the front.
     */
    private ArrayList<ModuleOrder> pending;
    /**
     * The saved user's cookie, sent with every request of the pass; null only when no user is
     * saved, and then pending is empty.
     */
    private String cookie;
    /** The order whose reply is awaited, and its reading count. */
    private ModuleOrder current;
    private int currentSize;

    /** Touched on the main thread only. */
    private boolean running;
    /**
     * Set by a start that arrives during a pass; endPass then loads and runs one more pass instead
     * of stopping.
     */
    private boolean again;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        database = OrderDatabase.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // However many starts arrive during a pass, only one extra pass is queued.
        if (running) {
            again = true;
        } else {
            running = true;
            executor.execute(loadPending);
        }
        // A killed service is not restarted; orders left uncommitted wait for the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private final Runnable loadPending = new Runnable() {
        @Override
        public void run() {
            ModuleUser user = IoTApplication.getUserInfo(CommitService.this);
            cookie = user == null ? null : user.getUser_cookie();
            // Without a saved user the list is empty, so uploadNext goes straight to endPass.
            pending = user == null ? new ArrayList<ModuleOrder>() : database.getUncommittedOrders();
            LogUtils.logDebug(tag + " orders to commit: " + pending.size());
            uploadNext();
        }
    };

    /**
     * Worker thread. Sends the next pending order, or ends the pass.
     */
    private void uploadNext() {
        // Each round either sends one order and returns to await its reply, or drops an order
        // whose body cannot be built and goes on to the next.
        while (!pending.isEmpty()) {
            ModuleOrder order = pending.remove(0);
            try {
                // An order without an end time takes every reading from its start onward.
                long end = order.getEnd_time() == null ? Long.MAX_VALUE : order.getEnd_time().getTime();
                ArrayList<ModuleTemperature> temperatures = database.getTemperatures(order.getMac(),
                        order.getNumber(), order.getStart_time().getTime(), end);
                JSONArray temperatureArray = new JSONArray();
                for (ModuleTemperature temperature : temperatures) {
                    JSONObject item = new JSONObject();
                    item.put("seq_no", temperature.getSeq_no());
                    item.put("time", temperature.getTime());
                    // As a Float object, so it is written as 23.56 and not widened to a double.
                    item.put("temperature", Float.valueOf(temperature.getTemperature()));
                    temperatureArray.put(item);
                }
                // The order's own fields are written by fastjson and reparsed as an org.json
                // object so that the readings array can be added to it.
                JSONObject body = new JSONObject(JSON.toJSONString(order));
                body.put("temperatures", temperatureArray);

                // Set before the request goes out, because handleReply takes the order from here.
                current = order;
                currentSize = temperatures.size();
                postProgress(order, 0);
                VolleyRequestUtil.getInstance().postJson(this, "order/commit/", "36_" + order.getNumber(),
                        cookie, body, this, this);
                // The pass does not end here: handleReply calls uploadNext again once the reply
                // arrives.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Posted to the main thread because running and again must only be touched there.
        mainHandler.post(endPass);
    }

    private final Runnable endPass = new Runnable() {
        @Override
        public void run() {
            // E.g. a start during a pass set again; this reloads the uncommitted orders, now
            // including any saved meanwhile, instead of stopping.
            if (again) {
                again = false;
                executor.execute(loadPending);
            } else {
                running = false;
                stopSelf();
            }
        }
    };

    /**
     * Main thread. A null reply is a failed request.
     */
    @Override
    public void onResponse(final JSONObject response) {
        // Moves the reply onto the worker thread, where the database write and the next send
        // happen.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleReply(response);
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A Volley error takes the same path as a reply without a result, so the order stays
        // uncommitted.
        onResponse(null);
    }

    /**
     * Runs on Volley's thread before the null reply; the reply handles the failure.
     */
    @Override
    public void onError(String tag, String msg) {
        LogUtils.logDebug(this.tag + " " + tag + ": " + msg);
    }

    /**
     * Worker thread.
     */
    private void handleReply(JSONObject response) {
        ModuleOrder order = current;
        // Cleared first, so a second reply for the same request finds null and is ignored.
        current = null;
        if (order == null) {
            return;
        }
        // A null reply, or one without a result, gives -1, which counts as not committed.
        int result = response == null ? -1 : response.optInt("result", -1);
        boolean committed = result == 200 || result == 4003;
        if (committed) {
            // Only 200 carries a new order_id; with 4003 the order keeps whatever id it already
            // had.
            if (result == 200) {
                order.setOrder_id(response.optString("order_id"));
            }
            order.setCommit_state(1);
            database.markCommitted(order);
            postProgress(order, currentSize);
        }
        Intent intent = new Intent(ACTION_UPLOAD_RESULT);
        // Limits the broadcast to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("upload_result", committed ? 43 : 44);
        intent.putExtra("mac", order.getMac());
        intent.putExtra("number", order.getNumber());
        intent.putExtra("resultCode", result == 4003 ? 1 : 0);
        intent.putExtra("order_id", order.getOrder_id());
        sendBroadcast(intent);
        // Goes on whether or not this order was committed; a failed order is already out of
        // pending, so it is tried again only in a later pass.
        uploadNext();
    }

    private void postProgress(ModuleOrder order, int progress) {
        // currentSize - 1 is sent beside progress, so an order with no readings sends -1.
        EventBus.getDefault().post(new SensorReading("upload_status", order.getMac(), currentSize - 1, progress));
    }
}
