/*
 * Lets the user pick one transport profile from a wheel picker and returns it to the host.
 * onCreate takes the profile list and unit type from the arguments. onCreateView builds one label
 * per profile, showing the goods name and the temperature range. Both buttons report status 14
 * through getCallback: confirm sends the chosen profile under "currProfile", and back sends a null
 * Bundle.
 */
package com.galnenor.iot.lilly.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.GoodsTypePicker;

import java.util.ArrayList;

/**
 * describe：选择货物类型
 */

public class SelectGoodsTypeFragment extends BaseFragment implements View.OnClickListener {

    private final String tag = "SelectGoodsTypeActiNew";

    private ArrayList<ModuleProfile> profiles;
    private int unitType;

    private GoodsTypePicker goodsPicker;
    private Button confirmButton;

    /**
     * A null or empty list disables confirm and leaves the picker unset. Version 1 profiles take
     * their limits from a type 0 trigger parsed from their content, with the last such trigger
     * winning. This changes the listed objects in place, so the returned profile carries those
     * limits.
     */
    private void populateGoodsTypes() {
        if (profiles == null || profiles.size() <= 0) {
            confirmButton.setEnabled(false);
            return;
        }

        int size = profiles.size();
        String[] types = new String[size];

        for (int i = 0; i < profiles.size(); i++) {
            ModuleProfile profile = profiles.get(i);

            if (profile.getVersion() == 1) {
                for (ModuleProfileTrigger trigger : StringUtils.parseTriggers(profile.getContent())) {
                    if (trigger.getType() == 0) {
                        profile.setLow_temperature(trigger.getTemp());
                        profile.setHigh_temperature(trigger.getTemp_second());
                    }
                }
            }

            // For example, goods "Food" with limits 2.0 and 8.0 in Celsius shows "Food \t
            // 2.0~8.0".
            if (unitType == 1) {
                types[i] = profile.getDelivery_of_goods() + " \t "
                        + StringUtils.formatFahrenheit(profile.getLow_temperature()) + "~"
                        + StringUtils.formatFahrenheit(profile.getHigh_temperature());
            } else {
                types[i] = profile.getDelivery_of_goods() + " \t "
                        + StringUtils.formatOneDecimal(profile.getLow_temperature()) + "~"
                        + StringUtils.formatOneDecimal(profile.getHigh_temperature());
            }
        }

        goodsPicker.setDisplayedValues(types);
        goodsPicker.setMinValue(0);
        // Picker indexes 0 to size-1 match list indexes, so getValue picks the profile directly.
        goodsPicker.setMaxValue(size - 1);
        goodsPicker.setLabel(getResources().getString(unitType == 1 ? R.string.f : R.string.c));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_select_goods_type, group, false);

        TextView back = view.findViewById(R.id.back);
        TextView title = view.findViewById(R.id.title);
        goodsPicker = view.findViewById(R.id.goods_picker);
        confirmButton = view.findViewById(R.id.btn_yes);

        back.setText(R.string.back);
        title.setText(R.string.select_trans_type);

        back.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        populateGoodsTypes();
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any exception from the lookup or the callback is printed and ignored, and the click has
        // no further effect.
        try {
            switch (v.getId()) {
                case R.id.back:
                    getCallback().onStatus(14, null);
                    break;
                case R.id.btn_yes:
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("currProfile", profiles.get(goodsPicker.getValue()));
                    getCallback().onStatus(14, bundle);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        if (args == null) return;
        profiles = args.getParcelableArrayList("profiles");
        unitType = args.getInt("unit_type", 0);
    }
}
