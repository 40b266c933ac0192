package com.galnenor.iot.lilly.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleOrder;
import com.galnenor.iot.lilly.permission.StringUtils;

import java.text.SimpleDateFormat;

/**
 * Shows one ModuleOrder taken from the fragment arguments. The screen only reads the order, and
 * only the next button and the title report clicks back.
 */
public class OrderDetailFragment extends BaseFragment implements View.OnClickListener {

    private TextView orderStatusSubtitleTv;
    private TextView orderStatusTitleTv;
    private TextView commitTimeTv;
    private TextView macTv;
    private TextView numberTv;
    private TextView connTempTv;
    private TextView goodTypeTv;
    private TextView tempRangeTv;
    private TextView clientidTv;
    private TextView companyAddressTv;
    private TextView contactIdTv;
    private TextView contactNumberTv;
    private Button btn;
    private ImageView statusIv;
    private Button endBtn;
    private int unitType;
    private ModuleOrder order;
    private boolean isReset;

    /**
     * Fills the views from order. It is called only from onCreateView, after every view field is looked up,
     * so each view here comes from a freshly inflated layout.
     */
    private void bindOrderDetails() {

        macTv.setText(order.getMac());
        numberTv.setText(order.getNumber());
        goodTypeTv.setText(order.getGood_type());
        String low = StringUtils.formatOneDecimal(order.getLow_temp());
        String high = StringUtils.formatOneDecimal(order.getHigh_temp());
        int formatId;
        // unitType 1 picks the Fahrenheit format and converter. Every other value, including the
        // default 0, keeps Celsius.
        if (this.unitType == 1) {
            formatId = R.string.fahren_temp_range_format;
            low = StringUtils.formatFahrenheit(order.getLow_temp());
            high = StringUtils.formatFahrenheit(order.getHigh_temp());
        } else {
            formatId = R.string.cel_temperature_range_format;
        }

        tempRangeTv.setText(getResources().getString(formatId, low + "~" + high));
        // commit_state 1 shows the ended state and any other value shows the created state. Views
        // are only hidden here, never shown again, which relies on the fresh layout from onCreateView.
        if (order.getCommit_state() == 1) {
            endBtn.setVisibility(View.GONE);
            statusIv.setImageResource(R.drawable.end_icon);
            orderStatusTitleTv.setText(R.string.order_status_end);
            orderStatusSubtitleTv.setText(R.string.order_status_end_sub);
            commitTimeTv.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
        } else {
            statusIv.setImageResource(R.drawable.creat_icon);
            orderStatusTitleTv.setText(R.string.order_status_creat);
            orderStatusSubtitleTv.setText(R.string.order_status_creat_sub);
            commitTimeTv.setVisibility(View.GONE);
        }

        clientidTv.setText(order.getClient_id());
        companyAddressTv.setText(order.getCompany_address());
        contactIdTv.setText(order.getContact_id());
        contactNumberTv.setText(order.getContact_number());
        connTempTv.setText(StringUtils.formatTemperature(getContext(), unitType, order.getConn_temp()));

        // In reset mode the next button is relabelled, and onClick then finishes the host instead
        // of reporting.
        if (isReset) {
            btn.setText(R.string.device_done);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_detail_layout, container, false);

        TextView centerTitle = view.findViewById(R.id.title_tv);
        TextView centerSubtitle = view.findViewById(R.id.subtitle_tv);

        statusIv = view.findViewById(R.id.orders_status_iv);
        orderStatusTitleTv = view.findViewById(R.id.order_status_title);
        orderStatusSubtitleTv = view.findViewById(R.id.order_status_subtitle);
        commitTimeTv = view.findViewById(R.id.order_commit_time);
        macTv = view.findViewById(R.id.detail_mac_tv);
        numberTv = view.findViewById(R.id.detail_number_tv);
        connTempTv = view.findViewById(R.id.detail_conn_temp_tv);
        goodTypeTv = view.findViewById(R.id.detail_goods_tv);
        tempRangeTv = view.findViewById(R.id.detail_temp_range_tv);

        TextView detailTrayTv = view.findViewById(R.id.detail_tray_tv);
        LinearLayout detailTrayLy = view.findViewById(R.id.detail_tray_ly);
        clientidTv = view.findViewById(R.id.detail_clientid_tv);
        companyAddressTv = view.findViewById(R.id.detail_company_address_tv);
        contactIdTv = view.findViewById(R.id.detail_contactid_tv);
        contactNumberTv = view.findViewById(R.id.detail_contactnumber_tv);
        btn = view.findViewById(R.id.detail_next_btn);
        endBtn = view.findViewById(R.id.end_device_btn);

        centerTitle.setText(R.string.device_done);
        centerSubtitle.setText(R.string.detail_title);
        // A tap on the title is handled the same way as the next button in onClick.
        centerTitle.setOnClickListener(this);
        btn.setOnClickListener(this);
        endBtn.setOnClickListener(this);

        // isEmpty is true for both null and "", so the tray row is hidden in either case.
        if (TextUtils.isEmpty(order.getTraynumber())) {
            detailTrayLy.setVisibility(View.GONE);
        } else {
            detailTrayTv.setText(order.getTraynumber());
        }


        // This call must follow every findViewById above, because the fields are null before then.
        // It also needs order from onCreate; without it the calls on order throw.
        bindOrderDetails();


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.detail_next_btn || id == R.id.title_tv) {
            // in reset mode the hosting activity is closed, otherwise the next step is requested
            if (isReset && getActivity() != null) {
                getActivity().finish();
            } else {
                // This branch also runs in reset mode when getActivity() is null. Result code 11 is sent
                // with no payload.
                getCallback().onReceiveResult(11, null);
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Missing keys fall back to 0 (Celsius), false and null.
            unitType = args.getInt("unit_type", 0);
            isReset = args.getBoolean("resetMode");
            order = args.getParcelable("order");
        }
    }
}
