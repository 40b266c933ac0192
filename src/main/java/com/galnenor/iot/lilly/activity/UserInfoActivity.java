/*
 * Shows the signed-in user's name and company and handles logout. Pressing logout sends a GET to
 * account/logout/ through the app's data manager with the user's cookie, and this activity
 * receives both the response and the errors. A response whose result is 1 only toasts its mode
 * text. Any other result clears the saved login fields and opens LoginActivity. Errors become a
 * Message whose what is the numeric request tag, shown as a toast by a handler that is created on
 * the first logout press.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.network.ErrorCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, ErrorCallback {

    private final String logTag = "UserInfoActivity";

    private TextView usernameText, companyText;
    private ModuleUser user;
    private Handler handler;

    @Override
    public void onResponse(JSONObject response) {
        if (response != null) {
            try {
                // result arrives as a string and is parsed to an int. A non-numeric value throws
                // NumberFormatException, which the JSONException catch does not handle.
                int result = Integer.parseInt(response.getString("result"));
                // Result 1 leaves the login state untouched and only shows the mode string.
                if (result == 1) {
                    Toast.makeText(getApplicationContext(), response.getString("mode"), Toast.LENGTH_SHORT).show();
                } else {
                    // clear the login state of the user
                    user.setPsw(null);
                    user.setUser_cookie(null);
                    user.setUser_role(-1);
                    user.setUser_right(-1);
                    user.setUrl(null);
                    user.setCompany(null);
                    // Saved before LoginActivity opens, so that screen reads the cleared state.
                    IoTApplication.saveUserInfo(this, user);
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_logout:
                // The tag "310" comes back in onError, where it is parsed into message.what and
                // then matched by the handler below.
                IoTApplication.getDataManager().get(this, "account/logout/",
                        "310",user.getUser_cookie(), this, this);
                // Created once, on the first logout press, and reused on later presses.
                if (handler == null) {
                    handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if (message.what == 310) {
                                Toast.makeText(getApplicationContext(), message.obj.toString(), Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        // Loaded once here; onResume redisplays this same object.
        user = IoTApplication.getUserInfo(UserInfoActivity.this);

        TextView leftButton = findViewById(R.id.btn_left);
        TextView titleText = findViewById(R.id.txt_title);
        leftButton.setText(R.string.back);
        titleText.setText(R.string.user_profile);

        usernameText = findViewById(R.id.txt_profile_username);
        RelativeLayout companyLayout = findViewById(R.id.item_company);
        companyText = findViewById(R.id.txt_company);
        Button logoutButton = findViewById(R.id.btn_logout);

        leftButton.setOnClickListener(this);
        companyLayout.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        usernameText.setText(user.getUsername());
        companyText.setText(user.getCompany());
    }

    /**
     * Left empty; the errors that are shown arrive through onError.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(String tag, String errorMsg) {
        Log.e(logTag, "onErrorResponse: tag= " + tag);
        Log.e(logTag, "onErrorResponse: toastMsg= " + errorMsg);

        Message msg = new Message();
        // The tag must be numeric, as "310" is, because it is parsed into what.
        msg.what = Integer.parseInt(tag);
        msg.obj = errorMsg;
        handler.sendMessage(msg);
    }
}
