/*
 * Receives status updates, progress values and a final result code, each with a Bundle.
 */
package com.galnenor.iot.lilly;

import android.os.Bundle;

public interface ResultCallback {
    void onStatus(int status, Bundle data);
    void onProgress(int progress, Bundle data);
    void onReceiveResult(int resultCode, Bundle resultData);
}
