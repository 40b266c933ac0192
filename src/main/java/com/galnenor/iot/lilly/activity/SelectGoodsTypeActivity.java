/*
 * Shows the goods-type profiles passed in the intent in a picker, each row giving the goods name
 * and its temperature range, and returns the chosen profile. onCreate reads the profiles and the
 * unit type, and populatePicker builds one row per profile. onClick puts the profile at the
 * picker's index into the result as currProfile and finishes.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleProfile;
import com.galnenor.iot.lilly.data_module.ModuleProfileTrigger;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.GoodsTypePicker;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择货物类型
 */
public class SelectGoodsTypeActivity extends BaseActivity implements View.OnClickListener {

	private final String logTag = "SelectGoodsTypeActiNew";
	private ArrayList<ModuleProfile> profiles;
	private int unitType;

	private GoodsTypePicker picker;
	private Button confirmButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The profiles extra may be missing, and populatePicker then disables the confirm button.
		profiles = getIntent().getParcelableArrayListExtra("profiles");
		// A missing unit_type defaults to 0, which shows Celsius.
		unitType = getIntent().getIntExtra("unit_type", 0);

		setContentView(R.layout.activity_select_temp_unit);

		TextView backView = findViewById(R.id.tv_back);
		TextView titleView = findViewById(R.id.tv_title);
		picker = findViewById(R.id.temp_unit_picker);
		confirmButton = findViewById(R.id.btn_select_goods);

		backView.setText(R.string.back);
		titleView.setText(R.string.select_goods_type);
		backView.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

		populatePicker();
	}

	private void populatePicker() {
		if (profiles != null && profiles.size() > 0) {
			int count = profiles.size();
			String[] descriptions = new String[count];
			ModuleProfile profile;
			for (int i = 0; i < profiles.size(); i++) {
				profile = profiles.get(i);
				// 版本为1的profile需要从触发器中取出上下限
				if (profile.getVersion() == 1) {
					List<ModuleProfileTrigger> triggers = StringUtils
							.parseTriggers(profile.getContent());
					ModuleProfileTrigger trigger;
					for (int j = 0; j < triggers.size(); j++) {
						trigger = triggers.get(j);
						if (trigger.getType() == 0) {
							profile.setLow_temperature(trigger.getTemp());
							profile.setHigh_temperature(trigger.getTemp_second());
						}
					}
				}
				// unitType 为 1 时显示华氏度，否则显示摄氏度
				if (unitType == 1) {
					// Each row reads goods name, a tab, then low~high in the chosen unit.
					descriptions[i] = profile.getDelivery_of_goods()
							+ " \t "
							+ StringUtils.formatFahrenheit(profile.getLow_temperature())
							+ "~"
							+ StringUtils.formatFahrenheit(profile.getHigh_temperature());
				} else {
					descriptions[i] = profile.getDelivery_of_goods()
							+ " \t "
							+ StringUtils.formatOneDecimal(profile.getLow_temperature())
							+ "~"
							+ StringUtils.formatOneDecimal(profile.getHigh_temperature());
				}

			}
			picker.setDisplayedValues(descriptions);
			picker.setMinValue(0);
			// Values 0 to count-1 line up with the profiles list, so the picker value can index it
			// directly.
			picker.setMaxValue(count - 1);
			String label = (unitType == 1 ? getResources().getString(R.string.fahrenheit) : getResources().getString(R.string.centigrade));
			picker.setLabel(label);
		} else {
			confirmButton.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			// Back finishes without setting a result, confirm sets RESULT_OK first, and any other
			// id returns without finishing.
			switch (v.getId()) {
				case R.id.tv_back:
					break;
				case R.id.btn_select_goods:
					Bundle b = new Bundle();
					b.putParcelable("currProfile", profiles.get(picker.getValue()));
					Intent intent = new Intent();
					intent.putExtras(b);
					setResult(RESULT_OK, intent);
					break;
				default:
					return;
			}
			finish();
		} catch (Exception e) {
			// An exception is only printed, and the activity stays open.
			e.printStackTrace();
		}
	}
}
