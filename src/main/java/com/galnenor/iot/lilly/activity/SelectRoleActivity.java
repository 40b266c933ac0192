/*
 * Lets the user pick a sender, receiver or gateway role, saves the choice in the stored user info
 * and opens the main screen for that role. onCreate loads the user info once into a field, checks
 * the radio for the current role and picks the button label from an intent flag. onResume sets
 * which options are visible from the stored right value each time the screen returns. The confirm
 * button runs confirmRole, which checks the right again before it saves anything.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.gateway.GatewayMainActivity;

public class SelectRoleActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = "SelectRoleActivity";

    private RadioButton  senderRadio, receiverRadio, gatewayRadio;
    private View receiverLayout, senderLayout;
    /**
     * Loaded once in onCreate and shared by onResume and confirmRole; the role and order-scene
     * changes made on it reach storage only when confirmRole calls IoTApplication.saveUserInfo.
     */
    private ModuleUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492916);

        senderRadio = findViewById(2131296701);
        receiverRadio = findViewById(2131296700);
        gatewayRadio = findViewById(2131296699);

        receiverLayout = findViewById(2131297021);
        senderLayout = findViewById(2131297022);

        TextView back = findViewById(2131296992);
        TextView title = findViewById(2131296991);
        Button btn = findViewById(2131296353);

        user = IoTApplication.getUserInfo(this);
        user.setOrderScene(-1);

        back.setText(2131755348);
        title.setText(2131755379);

        back.setOnClickListener(this);
        btn.setOnClickListener(this);

        // Role 2 checks receiver and role 3 checks gateway; any other value, including role 1,
        // falls back to sender.
        if (user.getUser_role() == 2) {
            receiverRadio.setChecked(true);
        } else if (user.getUser_role() == 3)
            gatewayRadio.setChecked(true);
        else
            senderRadio.setChecked(true);

        Intent intent = getIntent();
        // A missing intent or a missing extra counts as false and gives the second label.
        if (intent != null && intent.getBooleanExtra("com.galnenor.iot.pro.EXTRA_SET_USER_ROLE", false)) {
            btn.setText(2131755079);
        } else {
            btn.setText(2131755246);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputed on every resume: right 2 shows both sender and receiver, right 1 shows only
        // sender, and any other value shows only receiver, each with its matching layout.
        int user_right = user.getUser_right();

        if (user_right == 2) {
            senderRadio.setVisibility(View.VISIBLE);
            receiverRadio.setVisibility(View.VISIBLE);
            receiverLayout.setVisibility(View.VISIBLE);
            senderLayout.setVisibility(View.VISIBLE);
            gatewayRadio.setVisibility(View.VISIBLE);
        } else if (user_right == 1) {
            senderRadio.setVisibility(View.VISIBLE);
            receiverRadio.setVisibility(View.GONE);
            gatewayRadio.setVisibility(View.VISIBLE);
            receiverLayout.setVisibility(View.GONE);
            senderLayout.setVisibility(View.VISIBLE);
        } else {
            senderRadio.setVisibility(View.GONE);
            receiverRadio.setVisibility(View.VISIBLE);
            gatewayRadio.setVisibility(View.VISIBLE);
            receiverLayout.setVisibility(View.VISIBLE);
            senderLayout.setVisibility(View.GONE);
        }
        // Applied after the branches, so the gateway radio ends hidden for every right value; a
        // gateway role checked in onCreate stays checked while hidden.
        gatewayRadio.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 2131296353: {
                confirmRole();
            }
            break;
            case 2131296992:
                finish();
                break;
        }
    }

    private void confirmRole() {

        Intent intent = null;
        int user_right =user.getUser_right();
        // The right is checked again because a checked radio can be hidden. For example, role 1
        // with right 0: onCreate checks sender, onResume hides it, and confirming shows a toast
        // and returns without saving.
        if (senderRadio.isChecked()) {
            if(user_right ==2)
            {
                user.setUser_role(1);
                intent = new Intent(this, SendMultipleActivity.class);

            }else if(user_right ==1)
            {
                user.setUser_role(1);
                intent = new Intent(this, SendMultipleActivity.class);
            }else
            {
                Toast.makeText(getApplicationContext(), 2131755437, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (receiverRadio.isChecked()) {
            if(user_right ==2)
            {
                user.setUser_role(2);
                intent = new Intent(this, ReceiverActivityDefault.class);
            }else if(user_right ==0)
            {
                user.setUser_role(2);
                intent = new Intent(this, ReceiverActivityDefault.class);

            }else
            {
                Toast.makeText(getApplicationContext(), 2131755437, Toast.LENGTH_SHORT).show();
                return;
            }

        } else {
            // gateway role: this screen stays in the back stack
            user.setUser_role(3);
            // No right check applies here; this branch runs whenever neither sender nor receiver
            // is checked.
            intent = new Intent(this, GatewayMainActivity.class);
            IoTApplication.saveUserInfo(this,user);
            finishOtherActivities();
            startActivity(intent);
            return;
        }
        // The role is saved before other activities are finished and the next screen starts;
        // unlike the gateway branch, this screen then finishes as well.
        IoTApplication.saveUserInfo(this,user);
        finishOtherActivities();
        startActivity(intent);
        finish();
    }
}
