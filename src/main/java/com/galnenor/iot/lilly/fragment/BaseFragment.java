package com.galnenor.iot.lilly.fragment;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.galnenor.iot.lilly.ResultCallback;

/**
 * Base for the app's fragments: ResultCallback methods do nothing by default, and subclasses
 * override only the codes they handle.
 */
public abstract class BaseFragment extends Fragment implements ResultCallback {

    /**
     * Check the SDK version and request the permission at runtime
     *
     * @param requestCode request code for check
     * @param permission  permission needs to request
     * @return true for permission is granted
     */
    protected boolean ensurePermission(int requestCode, String permission) {
        // Below SDK 23 no check is made and true is returned. Otherwise a missing permission is
        // requested and false is returned, so the caller must wait for the result under
        // requestCode.
        boolean canDo = true;
        if (Build.VERSION.SDK_INT >= 23) {
            int result = androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                canDo = false;
                requestPermissions(new String[]{permission}, requestCode);
            }
        }

        return canDo;
    }

    protected ResultCallback getCallback() {
        // The cast throws ClassCastException when the object from getActivity() does not implement
        // ResultCallback.
        return (ResultCallback) getActivity();
    }

    @Override
    public void onReceiveResult(int code, Bundle args) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onProgress(int stage, Bundle args) {

    }

    @Override
    public void onStatus(int code, Bundle args) {

    }
}
