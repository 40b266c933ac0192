/*
 * Shows the stored details of one order, passed in under the argument key "order", and can open
 * SenderActivity in reset mode for that order's device. onCreate takes the order database from the
 * host LocalRecordActivity, the order from the arguments and the user from IoTApplication.
 * onCreateView then binds the views and fills them from those fields. A RESULT_OK coming back
 * under defaultCode writes the order's operate value to the database through updateOperate.
 */
package com.galnenor.iot.lilly.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.activity.LocalRecordActivity;
import com.galnenor.iot.lilly.activity.SenderActivity;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.permission.StringUtils;

import java.text.SimpleDateFormat;

/**
 * Fragment which shows detailed info about one order.
 */
public class LocalRecordDetailFragment extends BaseFragment implements View.OnClickListener {
    private final String logTag = "LocalRecordDetailFrag";

    /**
     * Set in onCreate and used only in onActivityResult.
     */
    private OrderDatabase recordRepo;
    /**
     * Shared by the start and end time rows so that both use the same spaced date pattern.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Its temperature unit chooses between the Fahrenheit and the default formatting in
     * bindOrderDetails.
     */
    private ModuleUser user;

    //Views
    private TextView goodTypeText;
    private TextView tempRangeText;
    private TextView macText;
    private TextView numberText;
    private TextView connTempText;

    private TextView clientIdText;
    private TextView companyAddressText;
    private TextView contactIdText;
    private TextView contactNumberText;
    private TextView startTimeText;
    private TextView endTimeText;

    /**
     * Starts with whatever visibility the layout gives it; bindOrderDetails only ever makes it
     * visible.
     */
    private LinearLayout endTimeLayout;

    private ModuleOrder order;
    /**
     * The request code is 0, the same value in startActivityForResult and in the check in
     * onActivityResult.
     */
    private final int defaultCode = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_order_detail, container, false);

        // Order matters: bindViews fills the fields that bindOrderDetails writes to. Both depend
        // on order, user and dateFormat, which are set in onCreate.
        bindViews(view);

        bindOrderDetails();

        return view;
    }

    /**
     * Bind views
     *
     * @param view which contains views
     */
    private void bindViews(View view) {
        TextView backText = view.findViewById(R.id.record_detail_back);
        TextView titleText = view.findViewById(R.id.record_detail_title);

        goodTypeText = view.findViewById(R.id.detail_good_type_text);
        tempRangeText = view.findViewById(R.id.detail_temp_range_text);
        macText = view.findViewById(R.id.detail_mac_text);
        connTempText = view.findViewById(R.id.detail_conn_temp_text);
        numberText = view.findViewById(R.id.detail_number_text);
        TextView trayText = view.findViewById(R.id.local_record_detail_trayline_text);
        LinearLayout trayLayout = view.findViewById(R.id.detail_trayline_layout);
        View trayLine = view.findViewById(R.id.detail_trayline_line);
        // TextUtils.isEmpty is true for both null and "", so a missing tray number hides the row
        // and its divider instead of showing blank text.
        if (TextUtils.isEmpty(order.getTraynumber())) {
            trayLayout.setVisibility(View.GONE);
            trayLine.setVisibility(View.GONE);
        } else {
            trayText.setText(order.getTraynumber());
        }

        clientIdText = view.findViewById(R.id.detail_client_id_text);
        companyAddressText = view.findViewById(R.id.detail_company_address_text);
        contactIdText = view.findViewById(R.id.detail_contact_id_text);
        contactNumberText = view.findViewById(R.id.detail_contact_phone_text);

        startTimeText = view.findViewById(R.id.detail_start_time_text);
        endTimeLayout = view.findViewById(R.id.local_record_end_time_layout);
        endTimeText = view.findViewById(R.id.detail_end_time_text);

        // The back text and the reset button both go to this fragment's onClick, which tells them
        // apart by view id.
        backText.setOnClickListener(this);
        view.findViewById(R.id.local_record_detail_reset).setOnClickListener(this);
        backText.setText(R.string.back);
        titleText.setText(R.string.order_detail);
    }

    /**
     * Bind views to data
     */
    private void bindOrderDetails() {
        goodTypeText.setText(order.getGood_type());
        float low = order.getLow_temp();
        float high = order.getHigh_temp();

        // A unit of 1 selects set_temp_range_f with formatFahrenheit, and any other value falls
        // back to set_temp_range with formatOneDecimal. In both cases the range is built as "low ~
        // high" and passed as the single format argument.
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

        // StringUtils.formatTemperature makes the unit choice itself, so no branch is needed here.
        connTempText.setText(StringUtils.formatTemperature(getContext(), user.getTemperature_unit(), order.getConn_temp()));
        macText.setText(order.getMac());
        numberText.setText(order.getNumber());

        clientIdText.setText(order.getClient_id());
        companyAddressText.setText(order.getCompany_address());
        contactIdText.setText(order.getContact_id());
        contactNumberText.setText(order.getContact_number());

        // The start time is formatted with no null check, while the end time below is guarded.
        startTimeText.setText(dateFormat.format(order.getStart_time()));

        // The end time row appears only for a non-null date after the epoch. A getTime() of 0 or
        // less leaves the row as the layout defined it.
        if (order.getEnd_time() != null && order.getEnd_time().getTime() > 0) {
            endTimeText.setText(dateFormat.format(order.getEnd_time()));
            endTimeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * BaseFragment callbacks; this fragment ignores status and progress events.
     */
    @Override
    public void onStatus(int statusCode, Bundle bundle) {

    }

    @Override
    public void onProgress(int progressCode, Bundle bundle) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.local_record_detail_reset:
                // Opens SenderActivity in reset mode for this order's mac and number. It uses
                // defaultCode so that onActivityResult recognises the result.
                Intent intent = new Intent(getActivity(), SenderActivity.class);
                intent.putExtra("resetMode", true);
                intent.putExtra("mac", order.getMac());
                intent.putExtra("courier_id", order.getNumber());
                // Starting from the fragment rather than the activity delivers the result to this
                // fragment's onActivityResult.
                startActivityForResult(intent, defaultCode);
                break;
            case R.id.record_detail_back:
                // Calls onBackPressed only when getActivity() is not null.
                if (getActivity() != null) getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == defaultCode) {
            if (resultCode == Activity.RESULT_OK) {
                // Only an OK result under defaultCode reaches this line; cancelled or other
                // results change nothing. The row is found by mac and number and is given the
                // order's current operate value, and the in-memory order itself is not changed
                // here.
                recordRepo.updateOperate(order.getOperate(), order.getMac(), order.getNumber());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a LocalRecordActivity; any other host throws
        // ClassCastException.
        LocalRecordActivity activity = (LocalRecordActivity) getActivity();

        // Without an activity or arguments every field stays null, so onCreateView depends on this
        // branch having run.
        if (activity != null && getArguments() != null) {
            recordRepo = activity.getOrderDatabase();
            order = getArguments().getParcelable("order");
            dateFormat = new SimpleDateFormat("yyyy - MM - dd HH:mm:ss");
            user = IoTApplication.getUserInfo(activity);
        }

    }
}
