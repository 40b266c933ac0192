/*
 * Shows the details of one device (an MMC) before an order is confirmed: its id from the
 * arguments, how many days since it was made, its current temperature and, on a double tap, its
 * battery life. The host activity drives it by calling onReceiveResult with code 21 and a bundle
 * of readings, and the fragment reports back through getCallback(): code -20 once the temperature
 * is read, and status 11 with the battery level when the user confirms. The confirm button is only
 * enabled by a correct temperature reading, so status 11 is reached only after a code 21 reading
 * with isTempCorrect true.
 */
package com.galnenor.iot.lilly.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleDevice;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Description: Show some important info for this MMC,
 * such as: the SN, date have produced, current temp and battery level
 */

public class MmcConfirmFragment extends BaseFragment implements View.OnClickListener {
    private final String logTag = "MmcConfirmFragment";

    private TextView hintText;
    private TextView dateText;
    private TextView tempText;
    private View tipView;
    private FrameLayout container;
    private TextView warningText;
    private Button confirmButton;

    private String mmcId;
    private int unitType;

    /**
     * Stays -1 until a code 21 reading arrives, so a confirm without a reading sends -1.
     */
    private int batteryLevel = -1;
    private int batteryLife;
    private float tempNow;

    private long lastClickTime;

    /**
     * Reads the device id and temperature unit from the arguments; without arguments mmcId stays
     * null and unitType 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mmcId = args.getString("mmc_id");
            unitType = args.getInt("unit_type", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mmc_confirm, container, false);
        TextView back = root.findViewById(R.id.text_left);
        TextView title = root.findViewById(R.id.text_center);
        TextView id = root.findViewById(R.id.text_mmc_id);
        hintText = root.findViewById(R.id.text_mmc_hint);
        dateText = root.findViewById(R.id.text_mmc_date);
        tempText = root.findViewById(R.id.text_mmc_temp);
        tipView = root.findViewById(R.id.layout_mmc_tips);
        this.container = root.findViewById(R.id.fl_mmc_details);
        warningText = root.findViewById(R.id.tv_order_warning);
        confirmButton = root.findViewById(R.id.bt_confirm_order);

        // The id is shown in groups of four characters.
        id.setText(StringUtils.groupWithSpaces(mmcId, 4));
        title.setText(R.string.title_mmc_details);
        back.setText(R.string.back_mmc_title);

        back.setOnClickListener(this);
        dateText.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        return root;
    }

    /**
     * A failed temperature reading leaves the confirm button as it was and only shows a toast.
     */
    private void applyTempResult(Bundle args) {
        boolean isSuccess = args.getBoolean("isTempCorrect");
        if (isSuccess) {
            // Tells the activity, with code -20, that a valid temperature has arrived before the
            // screen shows it.
            getCallback().onReceiveResult(-20, null);

            tempNow = args.getFloat("temp_now");

            tempText.setText(StringUtils.formatTemperature(getContext(), unitType, tempNow));
            confirmButton.setEnabled(true);
        } else {
            Toast.makeText(getContext(), R.string.config_connection_reset, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only code 21 is handled, and its bundle must not be null because applyTempResult reads it
     * first.
     */
    @Override
    public void onReceiveResult(int code, Bundle args) {
        super.onReceiveResult(code, args);
        if (code == 21) {
            applyTempResult(args);

            batteryLevel = args.getInt("battery_level");
            batteryLife = args.getInt("battery_life");

            ModuleDevice device = args.getParcelable("device");
            if (device != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
                try {
                    String factoryTime = device.getCreate_time();

                    // A trailing Z is turned into " UTC" so the Z letter of the pattern can parse
                    // it as a time zone.
                    Date deviceDate = format.parse(factoryTime.replace("Z", " UTC"));
                    long diff = System.currentTimeMillis() - deviceDate.getTime();

                    // The local time-zone offset is added before dividing by the milliseconds in a
                    // day, and the division truncates. With a 10-day difference and an 8-hour
                    // offset, (864000000 + 28800000) / 86400000 gives 10.
                    long dayUsage = (diff + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / (1000 * 60 * 60 * 24);
                    dateText.setText(getResources().getString(R.string.mmc_day_usage, String.valueOf(dayUsage)));

                    // Usage from 301 to 364 days shows the warning and 365 days or more shows the
                    // end-of-life text; up to 300 days the warning stays as the layout set it.
                    if (300 < dayUsage && dayUsage < 365) {
                        warningText.setText(R.string.mmc_life_warning);
                        warningText.setVisibility(View.VISIBLE);
                    } else if (dayUsage >= 365) {
                        warningText.setText(R.string.mmc_life_dead);
                        warningText.setVisibility(View.VISIBLE);
                    }

                    // A low-power dialog appears for levels 1 to 10; 0 and the default -1 never
                    // show it.
                    if (0 < batteryLevel && batteryLevel <= 10) {
                        ConfirmDialog confirmDialog = new ConfirmDialog();
                        confirmDialog.setShowButtons(true);
                        confirmDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmDialog.dismiss();
                            }
                        });

                        confirmDialog.setMessage(getResources().getString(R.string.low_power_desc));
                        confirmDialog.setTitle(getResources().getString(R.string.mmc_low_power));
                        // The dialog is shown only while the fragment still has a fragment
                        // manager.
                        if (getFragmentManager() != null) {
                            confirmDialog.show(getFragmentManager(), "low_power");
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();

                    dateText.setText(getResources().getString(R.string.mmc_day_usage, "--"));
                }
            } else {
                dateText.setText(getResources().getString(R.string.mmc_day_usage, "--"));
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_left:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
                break;

            // The first tap only records its time.
            case R.id.text_mmc_date:
                // a second tap within two seconds shows the battery life instead
                long now = System.currentTimeMillis();
                if (now - lastClickTime > 2000) {
                    lastClickTime = now;
                } else {
                    hintText.setText(R.string.battery_life_title);
                    dateText.setText(getResources().getString(R.string.battery_life, batteryLife));

                    // Resetting to 0 makes the next tap count as a first tap again.
                    lastClickTime = 0L;
                }
                break;

            case R.id.bt_confirm_order:
                Bundle args = new Bundle();
                args.putInt("SEND_BATTERY_LEVEL", batteryLevel);
                // -10000 means no temperature has been read
                if (Math.abs(tempNow - -10000.0F) > 1)
                    args.putFloat("EXTRA_MMC_TEMP", tempNow);

                // Status 11 hands the confirm to the activity along with the battery level and,
                // when present, the temperature.
                getCallback().onStatus(11, args);
                break;
        }
    }
}
