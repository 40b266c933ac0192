/*
 * Shows the receiving screen for one order and then its upload and temperature results. The screen
 * covers the goods profile, temperature range, device MAC, order numbers, planned times and client
 * contact fields. onCreate reads the order, mode flags and user from the arguments and registers
 * on EventBus; onCreateView builds the layout and bindOrder fills it, locking editing when
 * resetMode or notSend is set. Field and time edits go out to ModifyInfoActivity and
 * SetTimeActivity and come back through onActivityResult, keyed by request code; a chosen profile
 * comes back through applyProfile. After submit passes validation and hands the order to the host
 * callback, the host drives the screen with numeric codes through onReceiveResult, which inflates
 * the connection, results and confirm stubs, while EventBus sensor readings update the upload
 * counter.
 */
package com.galnenor.iot.lilly.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.SetTimeActivity;
import com.galnenor.iot.lilly.permission.PermissionRequester;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.ble.scan.SensorReading;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment itself is the click listener for every clickable view, so onClick dispatches on the
 * view id.
 */
public class ReceiveOrderFragment extends BaseFragment implements View.OnClickListener {

    private TextView goodsType, trayText, clientIdText, companyAddressText, contactIdText, contactNumberText, macText, connTemp;
    private TextView numberText, tempStatusText, uploadStatusText, startTimeText, endTimeText, tempRange, titleText;
    private LinearLayout orderNumberContainer, orderProfileLayout;
    private ImageView startTimeIcon, endTimeIcon;
    private Button submitButton, secondButton;
    /**
     * Parcelled order taken from the arguments in onCreate; edits, profile choices, readings and
     * submit all write into this same instance.
     */
    private ModuleOrder order;
    private ModuleUser user;
    private ProgressBar progressBar;
    /**
     * Each stub can be inflated once; a second inflate of the same stub throws
     * IllegalStateException, which the result handlers catch.
     */
    private ViewStub connectionStub, tempStub, confirmStub;

    /**
     * pendingScroll asks the layout listener for one scroll to the bottom; countCheck is saved by
     * result code 28 and read again by code 41.
     */
    private boolean resetMode, pendingScroll, countCheck, notSend;
    private ScrollView scrollView;
    private SimpleDateFormat dateFormat;
    /**
     * All order numbers from the order; bindOrder adds a row for each entry after index 0.
     */
    private String[] orderNumbers;
    private final String tag = "ReceiverFragment";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_order_content, container, false);
        TextView pageTitle = content.findViewById(R.id.page_title);
        titleText = content.findViewById(R.id.title_text);
        scrollView = content.findViewById(R.id.scrollView);
        orderProfileLayout = content.findViewById(R.id.profile_select_layout);
        goodsType = content.findViewById(R.id.goods_type);
        tempRange = content.findViewById(R.id.temp_range);
        macText = content.findViewById(R.id.mac);
        connTemp = content.findViewById(R.id.device_connection_temp);
        numberText = content.findViewById(R.id.order_number_1);
        orderNumberContainer = content.findViewById(R.id.order_number_container);
        View trayLayout1 = content.findViewById(R.id.tray_layout_1);
        LinearLayout trayLayout2 = content.findViewById(R.id.tray_layout_2);
        TextView tray1 = content.findViewById(R.id.tray_1);
        startTimeText = content.findViewById(R.id.start_time);
        endTimeText = content.findViewById(R.id.end_time);
        startTimeIcon = content.findViewById(R.id.time_icon_1);
        endTimeIcon = content.findViewById(R.id.time_icon_2);
        tempStub = content.findViewById(R.id.profile_info_stub);
        ViewStub orderInfoStub = content.findViewById(R.id.order_info_stub);
        connectionStub = content.findViewById(R.id.connection_stub);
        confirmStub = content.findViewById(R.id.button_stub);
        submitButton = content.findViewById(R.id.submit_button);
        pageTitle.setText(R.string.page_title_receive);
        titleText.setText(R.string.check_device);
        // The listener runs on every layout pass. Posting the scroll lets it run after layout, so
        // fullScroll sees the newly inflated results; clearing pendingScroll limits it to one
        // scroll per request.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingScroll) {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            pendingScroll = false;
                        }
                    }
                });

            }
        });
        titleText.setOnClickListener(this);
        // With no order nothing is bound and the order info stub stays uninflated, so the client
        // and contact text views remain null.
        if (order != null) {
            if (!TextUtils.isEmpty(order.getTraynumber())) {
                tray1.setText(order.getTraynumber());
            } else {
                trayLayout1.setVisibility(View.GONE);
                trayLayout2.setVisibility(View.GONE);
            }
            // The client and contact text views live inside the stub's layout, so they can only be
            // looked up after this inflate.
            orderInfoStub.inflate();
            trayText = content.findViewById(R.id.tray_2);
            clientIdText =content.findViewById(R.id.company_name_text);
            companyAddressText = content.findViewById(R.id.company_address_text);
            contactIdText = content.findViewById(R.id.contact_person_text);
            contactNumberText = content.findViewById(R.id.contact_number_text);
            bindOrder();
            // Reset mode or unsent order: disable editing.
            if (resetMode||notSend) {
                // In these modes the connection temperature is shown from the stored order value
                // in the user's unit; submit is disabled after bindOrder enabled it, and only an
                // edit in reset mode turns it back on.
                connTemp.setText(StringUtils.formatTemperature(getActivity(), user.getTemperature_unit(), order.getConn_temp()));
                setProfileEnabled(false);
                submitButton.setEnabled(false);
                disableActions();
            }
        }
        return content;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void onReceiveResult(int code, Bundle bundle) {
        super.onReceiveResult(code, bundle);
        // Codes come from the host through the base fragment; unknown codes fall through and do
        // nothing.
        switch (code) {
            case -27:
                // progressBar is assigned only by showUploadViews, so this relies on code 20
                // having reported a connection first.
                progressBar.setProgress(bundle.getInt("percent"));
                break;
            case 20:
                // A missing key reads as -1; only STATE_CONNECTED switches the screen to the
                // upload views, and other states are ignored.
                int state = bundle.getInt("connection_state", -1);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    showUploadViews();
                }
                break;
            case 44:
                // The status text exists only once the connection layout has been inflated, so the
                // guard skips the update before that.
                if (uploadStatusText != null) {
                    uploadStatusText.setTextSize(9.0f);
                    uploadStatusText.setText(getResources().getString(R.string.upload_in_progress, order.getDataSize()));
                }
                break;
            case 43:
                if (uploadStatusText != null) {
                    uploadStatusText.setTextSize(12.0f);
                    uploadStatusText.setText(getResources().getString(R.string.data_file_size, order.getDataSize()));
                    // The commit state is set to 1 only when the status view exists, since the
                    // assignment sits inside the guard.
                    order.setCommit_state(1);
                }
                break;
            case 28:
                try {
                    // endFlag false means no data arrived: the title still reads completed, but
                    // the status lines are replaced with the failure messages.
                    boolean completeFlag = bundle.getBoolean("endFlag");
                    titleText.setText(R.string.upload_completed);
                    progressBar.setProgress(bundle.getInt("percent"));
                    progressBar.setVisibility(View.GONE);
                    if (!completeFlag) {
                        tempStatusText.setText(R.string.upload_failed);
                        uploadStatusText.setText(R.string.no_data_upload);
                    }
                    View confirmView = confirmStub.inflate();
                    Button firstButton = confirmView.findViewById(R.id.first_button);
                    secondButton = confirmView.findViewById(R.id.second_button);
                    firstButton.setText(R.string.complete);
                    secondButton.setText(R.string.check);
                    firstButton.setOnClickListener(this);
                    secondButton.setOnClickListener(this);
                    firstButton.setEnabled(true);
                    // Saved for code 41, which may come later and uses it to enable or disable the
                    // check button. When false, both confirm buttons stay disabled.
                    countCheck = bundle.getBoolean("countCheck");
                    if (!countCheck) {
                        firstButton.setEnabled(false);
                        secondButton.setEnabled(false);
                        firstButton.setText(R.string.complete);
                    }
                } catch (IllegalStateException ex) {
                    // Reached when the confirm stub was already inflated by an earlier code 28.
                    ex.printStackTrace();
                }
                break;
            case 41:
                try {
                    // With a null processor the results layout is still inflated, but MKT, average
                    // and status are left unset.
                    TemperatureProcessor processor = bundle.getParcelable("processor");
                    // Set before inflating so that the layout pass this inflate causes scrolls the
                    // new results into view.
                    pendingScroll = true;
                    View resultView = tempStub.inflate();
                    TextView mktText = resultView.findViewById(R.id.mkt_temp);
                    TextView avgText = resultView.findViewById(R.id.avg_temp);
                    if (processor != null) {
                        mktText.setText(StringUtils.formatTemperature(getContext(),user.getTemperature_unit(),processor.getMkt()));
                        // The normal or abnormal label comes from the order's own flag, not from
                        // the processor's values.
                        if(order.is_abnormal()){
                            tempStatusText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                            tempStatusText.setText(R.string.abnormal);
                        }else {
                            tempStatusText.setText(R.string.normal);
                            tempStatusText.setTextColor(getResources().getColor(R.color.Grey_60));
                        }
                        avgText.setText(StringUtils.formatTemperature(getContext(),user.getTemperature_unit(),processor.getAverage()));
                        if (!countCheck) {
                            // secondButton is null when code 41 arrives before code 28 has
                            // inflated the confirm buttons.
                            if (secondButton != null) {
                                secondButton.setEnabled(false);
                                secondButton.setText(R.string.no_data_rec);
                            }
                        } else {
                            if (secondButton != null) {
                                secondButton.setEnabled(true);
                            }
                        }
                    }
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                break;
            case 21:
                // Only a reading flagged correct is stored as the order's connection temperature
                // and shown; submit later refuses to proceed while that text is empty.
                if (bundle.getBoolean("isTempCorrect")) {
                    if (order != null) {
                        order.setConn_temp(bundle.getFloat("temp_now"));
                    }
                    connTemp.setText(StringUtils.formatTemperature(getActivity(),user.getTemperature_unit(),order.getConn_temp()));
                } else {
                    Toast.makeText(getContext(), R.string.get_reading_error, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Lets the host turn submit back on after onCreateView disabled it.
     */
    public void enableSubmit() {
        submitButton.setEnabled(true);
    }

    /**
     * Delivered on the main thread, so the status text can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHandleEvent(SensorReading reading) {
        // Readings of other types or from other devices are ignored; only upload status for this
        // order's MAC is shown.
        if (TextUtils.equals(reading.getType(), "upload_status") && TextUtils.equals(reading.getMac(), order.getMac())) {
            // lastIndex is zero-based, so the total is one more: lastIndex 99 with progress 37
            // shows 37 of 100.
            int size = reading.getLastIndex() + 1;
            int progress = reading.getProgress();
            uploadStatusText.setText("上传进度:" + progress + "/" + size + " ... ");
        }
    }

    /**
     * Copies the chosen profile's id, goods type, limits and version into the order and refreshes
     * the goods and range text; a null bundle or profile leaves everything unchanged.
     */
    public void applyProfile(Bundle bundle) {
        if (bundle != null) {
            ModuleProfile profile = bundle.getParcelable("currProfile");
            if (profile != null) {
                order.setProfile_id(profile.getProfile_id());
                order.setGood_type(profile.getDelivery_of_goods());
                order.setLow_temp(profile.getLow_temperature());
                order.setHigh_temp(profile.getHigh_temperature());
                order.setVersion(profile.getVersion());
                goodsType.setText(profile.getDelivery_of_goods());
                // Unit 1 shows the limits in Fahrenheit with the first range string; any other
                // unit shows one decimal with the second range string.
                if(user.getTemperature_unit()== 1){
                    tempRange.setText(getResources().getString(R.string.temperature_range, StringUtils.formatFahrenheit(profile.getLow_temperature()) + "~" + StringUtils.formatFahrenheit(profile.getHigh_temperature())));
                }else {
                    tempRange.setText(getResources().getString(R.string.temperature_range_2, StringUtils.formatOneDecimal(profile.getLow_temperature()) + "~" + StringUtils.formatOneDecimal(profile.getHigh_temperature())));
                }
                // Profile content is copied into the order only for version 1 profiles.
                if (profile.getVersion() == 1) {
                    order.setContent(profile.getContent());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_text:
                if (getActivity() != null)
                    getActivity().onBackPressed();
                break;
            case R.id.profile_select_layout:
                // The current order is passed to the host under code 312; the fragment does
                // nothing further here.
                Bundle bundle = new Bundle();
                bundle.putParcelable("order", order);
                getCallback().onProgress(312, bundle);
                break;
            case R.id.company_name_text:
                // Each contact field launches the same editor with its text and a modify_type
                // equal to its request code (52 to 55), which onActivityResult uses to route the
                // reply.
                Intent intent = new Intent(getContext(), ModifyInfoActivity.class);
                intent.putExtra("content", clientIdText.getText().toString());
                intent.putExtra("modify_type", 52);
                startActivityForResult(intent, 52);
                break;
            case R.id.contact_number_text:
                Intent contactNumberIntent = new Intent(getContext(), ModifyInfoActivity.class);
                contactNumberIntent.putExtra("content", contactNumberText.getText().toString());
                contactNumberIntent.putExtra("modify_type", 55);
                startActivityForResult(contactNumberIntent, 55);
                break;
            case R.id.contact_person_text:
                Intent contactIdIntent = new Intent(getContext(), ModifyInfoActivity.class);
                contactIdIntent.putExtra("content", contactIdText.getText().toString());
                contactIdIntent.putExtra("modify_type", 53);
                startActivityForResult(contactIdIntent, 53);
                break;
            case R.id.company_address_text:
                Intent addressIntent = new Intent(getContext(), ModifyInfoActivity.class);
                addressIntent.putExtra("content", companyAddressText.getText().toString());
                addressIntent.putExtra("modify_type", 54);
                startActivityForResult(addressIntent, 54);
                break;
            case R.id.first_button:
                if (getActivity() != null)
                    getActivity().onBackPressed();
                break;
            case R.id.second_button:
                // Hands code 13 to the host; this button is enabled only when countCheck was true.
                getCallback().onProgress(13, null);
                break;
            case R.id.end_time:
            case R.id.time_icon_2:
                // Launch set time activity.
                Intent timeIntent = new Intent(getContext(), SetTimeActivity.class);
                timeIntent.putExtra("extra_type", 43);
                // Without a stored end time the picker opens at the current time cut to the whole
                // minute, for example 14:05:37.250 becomes 14:05:00.000.
                Calendar endCal = Calendar.getInstance();
                if (order != null && order.getEnd_time() != null) {
                    endCal.setTime(order.getEnd_time());
                } else {
                    endCal.setTime(new Date());
                    endCal.set(Calendar.SECOND, 0);
                    endCal.set(Calendar.MILLISECOND, 0);
                }
                timeIntent.putExtra("extra_value", endCal);
                startActivityForResult(timeIntent, 43);
                break;
            case R.id.start_time:
            case R.id.time_icon_1:
                Intent startTimeIntent = new Intent(getContext(), SetTimeActivity.class);
                Calendar calendar = Calendar.getInstance();
                // Unlike the end-time branch there is no fallback, so the order must carry a start
                // time.
                calendar.setTime(order.getStart_time());
                startTimeIntent.putExtra("extra_type", 422);
                startTimeIntent.putExtra("extra_value", calendar);
                startActivityForResult(startTimeIntent, 422);
                break;
            case R.id.submit_button:
                // Completion button clicked.
                if (submitButton.getText().toString().equals(getString(R.string.confirm))) {
                    // A missing connection temperature stops before any other check and reports
                    // code 46 to the host.
                    if (TextUtils.isEmpty(connTemp.getText().toString())) {
                        Toast.makeText(getContext(), R.string.conn_temp_null, Toast.LENGTH_SHORT).show();
                        getCallback().onReceiveResult(46,null);
                        return;
                    }
                    // Only the first failed check is toasted. For example, a start of 10:00 with
                    // an end of 09:30 fails the second check and the order is not changed.
                    if (TextUtils.isEmpty(order.getGood_type())) {
                        Toast.makeText(getContext(), R.string.goods_type_null, Toast.LENGTH_SHORT).show();
                    } else if (order.getEnd_time() != null && order.getStart_time().after(order.getEnd_time())) {
                        Toast.makeText(getContext(), R.string.time_error_1, Toast.LENGTH_SHORT).show();
                    } else if (order.getReal_start_time() != null && order.getReal_start_time().after(order.getStart_time())) {
                        Toast.makeText(getContext(), R.string.time_error_2, Toast.LENGTH_SHORT).show();
                    } else {
                        // The displayed contact texts, which may have been edited, are written
                        // into the order only once all checks pass.
                        order.setClient_id(clientIdText.getText().toString());
                        order.setCompany_address(companyAddressText.getText().toString());
                        order.setContact_id(contactIdText.getText().toString());
                        order.setContact_number(contactNumberText.getText().toString());
                        order.setReceive_coordinate(IoTApplication.getLocation());
                        // For an unsent order the current location is recorded as both the receive
                        // and send coordinate.
                        if(notSend){
                            order.setSend_coordinate(IoTApplication.getLocation());
                        }
                        disableActions();
                        // In reset mode the text switches to upload completed, so the next press
                        // takes the branch that goes back; code 45 tells the host.
                        if (resetMode) {
                            submitButton.setText(R.string.upload_completed);
                            getCallback().onReceiveResult(45, null);
                        } else {
                            // Otherwise times, profile and submit are locked before code 22 is
                            // reported, so the order cannot change while the host works with it.
                            submitButton.setEnabled(false);
                            startTimeIcon.setVisibility(View.GONE);
                            endTimeIcon.setVisibility(View.GONE);
                            startTimeText.setClickable(false);
                            endTimeText.setClickable(false);
                            setProfileEnabled(false);
                            Log.d("ttx","结束时间: "+order.getEnd_time());
                            getCallback().onReceiveResult(22, null);

                        }
                    }
                } else if (submitButton.getText().toString().equals(getString(R.string.upload_completed))) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled edits are ignored. The request codes here must match those passed to
        // startActivityForResult in onClick.
        if (resultCode == Activity.RESULT_OK) {
            // Request codes match those used in onClick: 52 to 55 for contact fields, 422 for the
            // start time and 43 for the end time.
            switch (requestCode) {
                case 52:
                    // In reset mode submit was disabled in onCreateView; any successful edit
                    // enables it again.
                    if (resetMode) {
                        submitButton.setEnabled(true);
                    }
                    // The edited text is trimmed before display, and submit later copies that
                    // displayed text into the order.
                    clientIdText.setText(data.getStringExtra("content").trim());
                    break;
                case 53:
                    if (resetMode) {
                        submitButton.setEnabled(true);
                    }
                    contactIdText.setText(data.getStringExtra("content").trim());
                    break;
                case 54:
                    if (resetMode) {
                        submitButton.setEnabled(true);
                    }
                    companyAddressText.setText(data.getStringExtra("content").trim());
                    break;
                case 55:
                    if (resetMode) {
                        submitButton.setEnabled(true);
                    }
                    contactNumberText.setText(data.getStringExtra("content").trim());
                    break;
                case 422:
                case 43:
                    // The picker returns a Calendar through its Serializable form under the same
                    // key it was sent with.
                    Calendar cal = (Calendar) data.getSerializableExtra("extra_value");
                    Date date = cal.getTime();
                    if (requestCode == 422) {
                        // The start time is stored as returned, without cutting seconds.
                        order.setStart_time(date);
                        startTimeText.setText(dateFormat.format(date));
                    } else {
                        // Clear seconds and sub-second fields.
                        date = Date.from(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).withSecond(0).withNano(0).toInstant());
                        order.setEnd_time(date);
                        endTimeText.setText(dateFormat.format(date));
                    }
                    break;
            }
        }
    }

    /**
     * Requires order, user and dateFormat to be set by onCreate and the order info stub to be inflated.
     * The order's start time must be non-null for formatting.
     */
    private void bindOrder() {
        goodsType.setText(order.getGood_type());
        float low = order.getLow_temp(), high = order.getHigh_temp();
        // Same unit rule as applyProfile: 1 selects Fahrenheit formatting, anything else one
        // decimal.
        if(user.getTemperature_unit()==1){
            tempRange.setText(getResources().getString(R.string.temperature_range, StringUtils.formatFahrenheit(low) + "~" + StringUtils.formatFahrenheit(high)));
        }else{
            tempRange.setText(getResources().getString(R.string.temperature_range_2, StringUtils.formatOneDecimal(low) + "~" + StringUtils.formatOneDecimal(high)));
        }
        macText.setText(StringUtils.groupWithSpaces(order.getMac(), 4));
        numberText.setText(order.getNumber());
        // The first row shows order.getNumber() and index 0 of the array is skipped, so three
        // numbers add two extra rows.
        if (orderNumbers != null && orderNumbers.length != 0) {
            for (int i = 1; i < orderNumbers.length; i++) {
                // Inflated with a null root, so each row gets default layout parameters when added
                // to the container.
                LinearLayout orderNumberLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_goods_tray_2, null);
                TextView orderNumberV = orderNumberLayout.findViewById(R.id.order_number_1);
                orderNumberV.setText(orderNumbers[i]);
                orderNumberContainer.addView(orderNumberLayout);
            }
        }
        startTimeText.setText(dateFormat.format(order.getStart_time()));
        // Set end time.
        if (order.getEnd_time() == null) {
            endTimeText.setText(R.string.none_for_settings);
        } else {
            endTimeText.setText(dateFormat.format(order.getEnd_time()));
        }
        trayText.setVisibility(View.GONE);
        clientIdText.setText(order.getClient_id());
        companyAddressText.setText(order.getCompany_address());
        contactIdText.setText(order.getContact_id());
        contactNumberText.setText(order.getContact_number());
        // Enabled here for every order; onCreateView disables it again for reset and unsent orders
        // right after this returns.
        submitButton.setEnabled(true);
        Bundle args = getArguments();
        // Time pickers get listeners only when arguments exist and the order is neither reset nor
        // unsent; in any other case the time fields stay non-interactive.
        if (args != null) {
            boolean unsent = args.getBoolean("not_send", false);
            if (resetMode || unsent) {
                startTimeText.setClickable(false);
                endTimeText.setClickable(false);
                startTimeIcon.setVisibility(View.GONE);
                endTimeIcon.setVisibility(View.GONE);
                if (unsent) {
                    setProfileEnabled(true);
                }
            } else {
                startTimeText.setOnClickListener(this);
                endTimeText.setOnClickListener(this);
                startTimeIcon.setOnClickListener(this);
                endTimeIcon.setOnClickListener(this);
            }
        }
        submitButton.setOnClickListener(this);
        clientIdText.setOnClickListener(this);
        companyAddressText.setOnClickListener(this);
        contactIdText.setOnClickListener(this);
        contactNumberText.setOnClickListener(this);
        // Checks permissions on creation; any missing ones reach showErrors through the callback.
        new PermissionRequester(this, missingPermissions -> showErrors(missingPermissions));
    }
    private void showErrors(List missingPermissions) {
        // Only the first missing permission is named in the toast; an empty list shows nothing.
        if (!missingPermissions.isEmpty()) {
            String missingPermission = (String) missingPermissions.get(0);
            Toast.makeText(getContext(), getString(R.string.can_not_run_1) + missingPermission, Toast.LENGTH_SHORT).show();
        }
    }

    private void setProfileEnabled(boolean enable) {
        // A disabled view does not dispatch clicks, so a listener attached by an earlier enable
        // call is inert while the row is disabled.
        orderProfileLayout.setEnabled(enable);
        if (enable) {
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_arrow);
            // The trailing arrow icon marks the range row as tappable; disabling removes it.
            tempRange.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            orderProfileLayout.setOnClickListener(this);
        } else {
            tempRange.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Replaces the submit button with the connection layout and keeps references to its status
     * texts and progress bar for later result codes.
     */
    private void showUploadViews() {
        try {
            submitButton.setVisibility(View.GONE);
            View connectionLayout = connectionStub.inflate();
            tempStatusText = connectionLayout.findViewById(R.id.temp_status);
            uploadStatusText = connectionLayout.findViewById(R.id.upload_status);
            progressBar = connectionLayout.findViewById(R.id.progress_bar);
        } catch (IllegalStateException ex) {
            // A repeated connected state tries to inflate the stub again and lands here, keeping
            // the first views.
            ex.printStackTrace();
        }
    }

    /**
     * Locks the four contact fields and removes their drawables (0 means none), so they no longer
     * look or act editable.
     */
    private void disableActions() {
        clientIdText.setEnabled(false);
        companyAddressText.setEnabled(false);
        contactIdText.setEnabled(false);
        contactNumberText.setEnabled(false);
        clientIdText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        companyAddressText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        contactIdText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        contactNumberText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The order fields are read only when both getContext() and the arguments are non-null. EventBus
        // registration happens either way and is paired with the unregister in onDestroy.
        if (getContext() != null && bundle != null) {
            // The order must be present in the arguments, because orderNumbers is read from it
            // just below.
            order = bundle.getParcelable("order");
            resetMode = bundle.getBoolean("resetMode");
            notSend = bundle.getBoolean("not_send");
            dateFormat = new SimpleDateFormat("yyyy - MM - dd HH:mm");
            // The user supplies the temperature unit that every temperature and range display in
            // this fragment uses.
            user = IoTApplication.getUserInfo(getContext());
            orderNumbers = order.getOrderNumbers();
        }
        EventBus.getDefault().register(this);
    }
}
