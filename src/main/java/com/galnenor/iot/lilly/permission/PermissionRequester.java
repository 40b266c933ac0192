/*
 * Builds, once per fragment, the list of candidate permissions the installed manifest requests and
 * the user has not yet granted. It registers a launcher with the fragment only when that list is
 * not empty, and launches it at once. The launcher's result is reduced to the denied names before
 * it reaches the callback.
 */
package com.galnenor.iot.lilly.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Asks, on behalf of a fragment, for the permissions the tag screens need: location and, where the
 * manifest declares them, the Bluetooth scan and connect permissions for BLE, and the camera for
 * scanning codes. Only permissions the manifest declares and that are not yet granted are asked
 * for; nothing is asked when all are granted. The callback gets the permissions the user denied.
 * Must be created from the fragment's onCreate or onCreateView.
 */
public class PermissionRequester {

    /**
     * Candidates only; each one is dropped below unless the manifest declares it.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.CAMERA};

    public interface Callback {
        void onDenied(List<String> deniedPermissions);
    }

    public PermissionRequester(Fragment fragment, final Callback callback) {
        Context context = fragment.requireContext();
        List<String> declared = new ArrayList<>();
        // requestedPermissions lists the manifest's uses-permission entries and is null when there
        // are none, hence the check below.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                declared.addAll(Arrays.asList(info.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Example: with both location permissions and CAMERA in the manifest and only CAMERA
            // granted, the two location permissions are asked for.
            if (declared.contains(permission)
                    && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        // registerForActivityResult must run before the fragment is started, which is why the
        // constructor belongs in onCreate or onCreateView.
        ActivityResultLauncher<String[]> launcher = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    List<String> denied = new ArrayList<>();
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        if (!entry.getValue()) {
                            denied.add(entry.getKey());
                        }
                    }
                    // Also called when everything was granted, with an empty list.
                    callback.onDenied(denied);
                });
        launcher.launch(missing.toArray(new String[0]));
    }
}
