/*
 * Shows a finished order's details together with temperature statistics that are computed off the
 * UI thread. onCreate takes the order database, the order and the user from the host and the
 * arguments. onCreateView binds the views, creates uiHandler, starts loadTemperatures and fills
 * the fixed fields. loadTemperatures reads the stored readings for the order's mac, number and
 * time window and sets up a TemperatureProcessor with uiHandler. It then runs the processor on a
 * DelayedThreadPool. A message with what 41 makes showStatistics show MKT and the average and
 * decide whether submitting is allowed. The back and submit clicks go to the host callback as
 * status 11 and progress 13.
 */
package com.galnenor.iot.lilly.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.data_module.TemperatureProcessor;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;
import com.galnenor.iot.lilly.permission.Prefs;
import com.galnenor.iot.lilly.permission.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

public class RecordDetailFragment extends BaseFragment implements View.OnClickListener {

    private final String logTag = "RecordDetailFragmentRec";
    /**
     * Used on the UI thread both for the temperature query in loadTemperatures and for
     * updateOperate.
     */
    private OrderDatabase recordRepo;
    private SimpleDateFormat dateFormat;
    private ModuleUser user;


    private TextView goodTypeText;
    private TextView tempRangeText;
    private TextView macText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView numberText;
    private TextView connTempText;
    private TextView clientIdText;
    private TextView companyAddressText;
    private TextView contactIdText;
    private TextView contactNumberText;
    private TextView dataSizeText;
    private TextView abnormalText;

    /**
     * Inflated in showStatistics. A ViewStub can be inflated only once, so a second call on the
     * same view throws IllegalStateException.
     */
    private ViewStub resultStub;
    /**
     * Created in onCreateView without an explicit Looper, so it runs its callback on the thread
     * that created it.
     */
    private Handler uiHandler;
    /**
     * Built in loadTemperatures, run on the pool, then read for MKT and average and passed as a
     * Parcelable in the submit bundle.
     */
    private TemperatureProcessor processor;

    private ModuleOrder order;
    /**
     * Gets its click listener only in showStatistics, so until statistics arrive a tap does
     * nothing.
     */
    private Button submitButton;
    private final int defaultCode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_detail, container, false);
        TextView backText = view.findViewById(R.id.record_detail_back);
        TextView titleText = view.findViewById(R.id.record_detail_title);

        goodTypeText = view.findViewById(R.id.detail_good_type_text);
        tempRangeText = view.findViewById(R.id.detail_temp_range_text);
        macText = view.findViewById(R.id.detail_mac_text);
        connTempText = view.findViewById(R.id.detail_conn_temp_text);
        numberText = view.findViewById(R.id.detail_number_text);
        View trayLine = view.findViewById(R.id.detail_trayline_line);
        LinearLayout trayLayout = view.findViewById(R.id.detail_trayline_layout);
        TextView trayText = view.findViewById(R.id.detail_trayline_text);
        // order must already be set by onCreate. A null or empty tray number hides both the tray row and
        // its divider.
        if (!TextUtils.isEmpty(order.getTraynumber())) {
            trayText.setText(order.getTraynumber());
        } else {
            trayLine.setVisibility(View.GONE);
            trayLayout.setVisibility(View.GONE);
        }


        clientIdText = view.findViewById(R.id.detail_client_id_text);
        companyAddressText = view.findViewById(R.id.detail_company_address_text);
        contactIdText = view.findViewById(R.id.detail_contact_id_text);
        contactNumberText = view.findViewById(R.id.detail_contact_phone_text);
        resultStub = view.findViewById(R.id.detail_result_stub);
        startTimeText = view.findViewById(R.id.detail_start_time_text);
        endTimeText = view.findViewById(R.id.detail_end_time_text);
        abnormalText = view.findViewById(R.id.detail_abnormal_text);
        dataSizeText = view.findViewById(R.id.detail_data_size_text);

        // The submit button's label and enabled state are set later, in showStatistics.
        submitButton = view.findViewById(R.id.detail_submit_button);


        titleText.setText(R.string.detail_order_detail);


        backText.setText(R.string.back);
        backText.setOnClickListener(this);

        // Returns true for every message, so all messages count as handled, but only what 41
        // triggers any work.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 41) {
                    showStatistics();
                }
                return true;
            }
        });


        // Starting the load before the views are filled works because handler messages are handled
        // on this thread's looper, after onCreateView has returned.
        loadTemperatures();
        bindOrderDetails();

        return view;
    }

    /**
     * Load temperatures for further process
     */
    private void loadTemperatures() {
        ThreadPoolExecutor executor = new DelayedThreadPool();
        // The processor is given the user's unit and uiHandler, through which it can signal
        // completion back to this fragment.
        processor = new TemperatureProcessor(user.getTemperature_unit(), uiHandler);
        // A null or empty array means the query uses the order's own number. Otherwise only the
        // first entry is used: for the numbers {"A", "B"} the readings of "A" are loaded and "B"
        // is ignored. Both branches read the end time with no null check and use the same limits
        // and settings.
        if (order.getOrderNumbers() == null || order.getOrderNumbers().length == 0) {
            // The database query runs on the calling thread; only the processor's work goes to the
            // executor.
            ArrayList<ModuleTemperature> temperatures = recordRepo.getTemperatures(order.getMac(),
                    order.getNumber(),
                    order.getStart_time().getTime(),
                    order.getEnd_time().getTime());
            processor.setTemperatures(temperatures);
            processor.setSafe_temp_low(order.getLow_temp());
            processor.setSafe_temp_high(order.getHigh_temp());

            //Set profile content info
            processor.setProfile_content(order.getContent());
            processor.setLog_interval(order.getRecord_interval());
        } else {
            String number = order.getOrderNumbers()[0];
            ArrayList<ModuleTemperature> temperatures = recordRepo.getTemperatures(order.getMac(),
                    number,
                    order.getStart_time().getTime(),
                    order.getEnd_time().getTime());
            processor.setTemperatures(temperatures);
            processor.setSafe_temp_low(order.getLow_temp());
            processor.setSafe_temp_high(order.getHigh_temp());

            //Set profile content info
            processor.setProfile_content(order.getContent());
            processor.setLog_interval(order.getRecord_interval());
        }
        // A new pool is created on every call to loadTemperatures.
        executor.execute(processor);
    }

    /**
     * Show MKT and Average Temperature and check if data could be
     * submitted
     */
    private void showStatistics() {
        // Runs once for each 41 message; because of the stub rule, a view expects exactly one such
        // message.
        View view = resultStub.inflate();
        TextView mktText = view.findViewById(R.id.detail_mean_term_text);
        TextView avgText = view.findViewById(R.id.detail_avg_term_text);

        // MKT and the average are read from the processor after it has signalled, and each is
        // formatted in the user's unit.
        mktText.setText(StringUtils.formatTemperature(getContext(),
                user.getTemperature_unit(), processor.getMkt()));
        avgText.setText(StringUtils.formatTemperature(getContext(),
                user.getTemperature_unit(), processor.getAverage()));

        // Submitting is allowed only when Prefs records this order_id as checked. Otherwise the
        // button is disabled and its text is replaced by data_not_checked.
        if (Prefs.isDataChecked(getContext(), order.getOrder_id())) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
            submitButton.setText(R.string.data_not_checked);
        }
        // Attached in both cases, but a disabled button delivers no clicks.
        submitButton.setOnClickListener(this);
    }


    /**
     * Bind views to data
     */
    private void bindOrderDetails() {
        goodTypeText.setText(order.getGood_type());
        float low = order.getLow_temp();
        float high = order.getHigh_temp();

        if (user.getTemperature_unit() == 1) {
            tempRangeText.setText(
                    getResources().getString(R.string.set_temp_range_f,
                            StringUtils.formatFahrenheit(low)
                            + " ~ "
                            + StringUtils.formatFahrenheit(high))
            );

        } else {
            tempRangeText.setText(getResources().getString(R.string.set_temp_range,
                    StringUtils.formatOneDecimal(low)
                            + " ~ "
                            + StringUtils.formatOneDecimal(high)));
        }

        connTempText.setText(StringUtils.formatTemperature(getContext(), user.getTemperature_unit(), order.getConn_temp()));
        macText.setText(order.getMac());
        numberText.setText(order.getNumber());

        clientIdText.setText(order.getClient_id());
        companyAddressText.setText(order.getCompany_address());
        contactIdText.setText(order.getContact_id());
        contactNumberText.setText(order.getContact_number());

        // A commit_state of 1 shows the committed size string at 12sp. Any other value shows the
        // not-committed string at 9sp. Both strings are given getDataSize.
        if (order.getCommit_state() == 1) {
            dataSizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            dataSizeText.setText(getResources().getString(R.string.order_data_size, order.getDataSize()));
        } else {
            dataSizeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            dataSizeText.setText(getResources().getString(R.string.order_data_size_not_commit, order.getDataSize()));
        }
        // The abnormal flag chooses both the label and the color: holo red for abnormal,
        // colorPrimary otherwise.
        abnormalText.setText(order.is_abnormal() ? R.string.abnormal : R.string.normal);
        // getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX applies the size
        // without scaling it again.
        abnormalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.abnormal_text));
        abnormalText.setTextColor(order.is_abnormal() ? getResources().getColor(android.R.color.holo_red_dark)
                : getResources().getColor(R.color.colorPrimary));


        startTimeText.setText(dateFormat.format(order.getStart_time()));
        // Unlike the local detail screen, the end time here is always formatted and shown.
        endTimeText.setText(dateFormat.format(order.getEnd_time()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStatus(int statusCode, Bundle bundle) {

    }

    @Override
    public void onProgress(int progressCode, Bundle bundle) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_detail_back:
                // Back is handled by the host through status code 11, with no bundle.
                getCallback().onStatus(11, null);
                break;
            case R.id.detail_submit_button:
                Bundle bundle = new Bundle();
                // The receiver of progress 13 gets both the order and the processor, under the
                // keys "order" and "processor".
                bundle.putParcelable("order", order);
                bundle.putParcelable("processor", processor);
                // The host acts on progress code 13.
                getCallback().onProgress(13, bundle);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Same path as in LocalRecordDetailFragment: an OK result under request code 0 updates the
        // operate value by mac and number.
        if (requestCode == defaultCode) {
            if (resultCode == Activity.RESULT_OK) {
                recordRepo.updateOperate(order.getOperate(), order.getMac(), order.getNumber());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a LocalRecordActivity or the cast throws.
        LocalRecordActivity activity = (LocalRecordActivity) getActivity();

        if (activity != null && getArguments() != null) {
            recordRepo = activity.getOrderDatabase();
            // loadTemperatures and bindOrderDetails depend on this order being non-null.
            order = getArguments().getParcelable("order");
            dateFormat = new SimpleDateFormat("yyyy - MM - dd HH:mm:ss");
            user = IoTApplication.getUserInfo(activity);
        }

    }
}
