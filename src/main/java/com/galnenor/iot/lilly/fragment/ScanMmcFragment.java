/*
 * Collects a device ID, either typed or scanned from a QR code, and passes it to the host callback
 * as result 33 with scan_type 2 under the key "mmc_id". The text watcher regroups typed input into
 * upper-case blocks. It enables the confirm button only when the text, with separators removed,
 * passes StringUtils.isValidMacAddress. The scan button needs location services on, then location
 * permission (request 0) and then camera permission (request 2). onRequestPermissionsResult links
 * those steps until openScanner runs. A scanned value that passes the same check fills the field
 * and is reported at once; any other value shows a toast.
 */
package com.galnenor.iot.lilly.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.permission.LocationUtils;
import com.galnenor.iot.lilly.permission.PermissionRequester;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import java.util.List;

public class ScanMmcFragment extends BaseFragment implements View.OnClickListener {
    private final String logTag = "ReceiverFragmentScanMMC";
    private EditText mmcInput;
    private Button confirmButton;

    /**
     * Built in the constructor and attached in onCreateView. Its updating and lastLength state
     * lasts for the fragment's whole life.
     */
    private TextWatcher textWatcher;

    public ScanMmcFragment() {
        textWatcher = new TextWatcher() {
            // Guards against re-entry: s.replace fires afterTextChanged again, and that nested
            // call must do nothing.
            private boolean updating = false;
            // Holds the text's length after the last pass.
            private int lastLength = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!updating) {
                    updating = true;
                    int newCursorPos = 0;
                    // Each edit that lengthens the text is grouped and upper-cased. An edit that
                    // shortens it (a deletion) only trims, so a deleted space is not put back at
                    // once.
                    if (s.length() > lastLength) {
                        // Group the input in blocks of 4 characters
                        String oldContent = s.toString();
                        String newContent = StringUtils.groupWithSpaces(oldContent, 4);
                        s.replace(0, s.length(), newContent.toUpperCase());
                        // Upper-casing leaves the length the same, so the trimmed grouped length
                        // puts the caret at the end of the content.
                        newCursorPos = newContent.trim().length();
                        mmcInput.setSelection(newCursorPos);
                    } else {
                        // Removes whitespace at both ends, such as a separator left behind by a
                        // deletion.
                        s.replace(0, s.length(), s.toString().trim());
                    }

                    // Records the formatted length, so the next edit is compared with what is
                    // actually shown.
                    lastLength = s.length();

                    // Validity is judged with separators removed, so the grouping spaces never
                    // make the input invalid.
                    updateConfirmButton(StringUtils.removeMacSeparators(s.toString()));


                }
                // Also cleared by the nested call that s.replace starts. The outer pass makes no
                // second replace after that, so it is not re-entered.
                updating = false;
            }
        };
    }

    private void updateConfirmButton(String mac) {
        // The confirm button is enabled only while the current text is a valid MAC address.
        if (StringUtils.isValidMacAddress(mac)) {
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
    }

    /**
     * Uses request code 2 for the scanner, but onActivityResult checks only the result code, not
     * the request code.
     */
    private void openScanner() {
        if(getContext()!=null) {
            Intent intent = new Intent();
            intent.setClass(getContext(), QRScannerActivity.class);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Only the first denied permission is named in the toast, and an empty list shows nothing.
     */
    private void showFirstMessage(List<String> messages) {
        if (!messages.isEmpty()) {
            Toast.makeText(getContext(), getContext().getString(R.string.mmc_toast_permission_denied) + messages.get(0), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_mmc_fragment, container, false);
        TextView buttonText = view.findViewById(R.id.scan_mmc_text);
        mmcInput = view.findViewById(R.id.scan_mmc_input);
        ImageView scanButton = view.findViewById(R.id.scan_mmc_button);
        TextView mmcHint = view.findViewById(R.id.scan_mmc_hint);
        confirmButton = view.findViewById(R.id.scan_mmc_confirm);
        buttonText.setText(R.string.mmc_scan_text);
        mmcHint.setText(R.string.mmc_hint);
        mmcInput.setHint(R.string.mmc_scan_text);

        scanButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        mmcInput.addTextChangedListener(textWatcher);


        // The requester reports the denied permissions to showFirstMessage.
        new PermissionRequester(this, deniedPermissions -> showFirstMessage(deniedPermissions));

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when becoming hidden and getActivity() is not null. mmcInput must already be bound.
        if (hidden && getActivity()!=null) {
            InputMethodManager imm = (InputMethodManager)getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding the keyboard needs mmcInput's window token, so this is done only when a
            // window is attached.
            if (imm != null) imm.hideSoftInputFromWindow(mmcInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Request code 0, the location request from
        // onClick, goes on to the camera check with code 2; a camera grant (code 2) opens the
        // scanner.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 0 || requestCode == 2) {
                if (ensurePermission(2, Manifest.permission.CAMERA)) {
                    openScanner();
                }
            }
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle bundle) {
        super.onReceiveResult(resultCode, bundle);
    }

    /**
     * Returns the text with all whitespace removed, or null before onCreateView has bound
     * mmcInput.
     */
    public String getMmcId() {
        if (mmcInput != null)
            return StringUtils.removeWhitespace(mmcInput.getText().toString());
        else
            return null;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scan_mmc_button:
                // Open the scanner once location is on and permissions are granted
                if (LocationUtils.isLocationEnabled(getActivity())) {
                    // Short-circuit: the camera is requested only once location is already held.
                    // If location is requested now, onRequestPermissionsResult continues to the camera after it is
                    // granted.
                    if (ensurePermission(0, Manifest.permission.ACCESS_COARSE_LOCATION)
                    && ensurePermission(2, Manifest.permission.CAMERA)
                    ) {
                        openScanner();
                    }
                } else {
                    final ConfirmDialog dialog = new ConfirmDialog();
                    dialog.setShowCancel(true);
                    dialog.setMessage(getResources().getString(R.string.mmc_location_permission_denied_message));
                    dialog.setCancelText(getResources().getString(R.string.cancel));

                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens this app's system details page. A failure to start it is only
                            // printed, and the dialog is closed in either case.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                            intent.setData(uri);

                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });

                    // The dialog is shown only when getFragmentManager() is not null.
                    if (getFragmentManager() != null)
                        dialog.show(getFragmentManager(), "enable_location");
                }

                break;

            case R.id.scan_mmc_confirm:
                //Prepare bundle
                Bundle bundle = new Bundle();
                // Typed and scanned IDs give the host the same result code and the same keys.
                bundle.putInt("scan_type", 2);
                // Grouping spaces are removed here, so the host gets the plain ID.
                bundle.putString("mmc_id", StringUtils.removeWhitespace(mmcInput.getText().toString()));
                getCallback().onReceiveResult(33, bundle);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is treated as a scan, and data must carry the "extra_scan_result" extra.
        if (resultCode == Activity.RESULT_OK) {
            String mac = data.getStringExtra("extra_scan_result").trim();
            if (StringUtils.isValidMacAddress(mac)) {
                // setText starts the text watcher, which regroups the value and updates the
                // confirm button.
                mmcInput.setText(mac);

                Bundle bundle = new Bundle();
                bundle.putInt("scan_type", 2);
                bundle.putString("mmc_id", StringUtils.removeWhitespace(mac));
                getCallback().onReceiveResult(33, bundle);
            } else {
                // Scanned text that is not a valid MAC address leaves the field unchanged and only
                // shows a toast.
                Toast.makeText(getActivity(), R.string.mmc_scan_result_not_mac, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
