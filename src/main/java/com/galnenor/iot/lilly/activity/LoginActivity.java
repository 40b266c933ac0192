/*
 * Signs the user in: the login button is enabled only while both fields are non-empty, and a tap
 * posts the account and password as JSON under request tag "38", to which onResponse or onError
 * react. A saved ModuleUser pre-fills the form and supplies the language and temperature unit
 * carried into the newly logged-in user. Loading-dialog calls made while the screen is stopped or
 * has saved its state are recorded in pendingDialogAction and replayed by onResume, because a
 * fragment transaction cannot be committed after state is saved. A successful login stores the
 * user, prepares the order database, opens SelectRoleActivity and finishes this screen.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;
import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.database.OrderDatabase;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>,
        ErrorCallback {

    private ConfirmDialog loadingDialog;
    private Button loginButton;
    private EditText usernameInput;
    private EditText passwordInput;
    /**
     * The user saved before this screen opened, replaced by the account the server returns on
     * success; null when nothing was saved.
     */
    private ModuleUser user;

    private Handler handler;
    private boolean paused;   // 界面已停止或已保存状态
    private int pendingDialogAction;    // 暂停期间待执行的加载框操作（1：显示，-1：关闭，0：无）
    private final String logTag = "LoginActivity";

    private boolean isEmail(String account) {

        String check = "[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(account);
        return matcher.matches();
    }

    /**
     * One instance is attached to both inputs, so an edit in either field re-evaluates the button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            updateLoginButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * TextUtils.isEmpty only checks for zero length, so a field holding just spaces still counts
     * as filled.
     */
    private void updateLoginButton() {

        if (!TextUtils.isEmpty(usernameInput.getText()) && !TextUtils.isEmpty(passwordInput.getText()))
            loginButton.setEnabled(true);
        else
            loginButton.setEnabled(false);
    }

    @Override
    public void onBackPressed() {   // 覆写返回方法

        exitApp();
    }

    /**
     * While paused the request is only recorded as 1 for onResume; otherwise a progress-only
     * dialog without buttons is added under the tag "start_post" and the pending action is
     * cleared.
     */
    private void showLoading() {

        if (paused) {
            pendingDialogAction = 1;
            return;
        }

        if (loadingDialog != null)
            loadingDialog.dismiss();    // a second tap replaces the dialog of the first
        loadingDialog = new ConfirmDialog();
        loadingDialog.setShowProgress(true);
        loadingDialog.setShowButtons(false);
        loadingDialog.setMessage(getResources().getString(R.string.setting_login_submitting_data));
        loadingDialog.setDialogTag("start_post");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(loadingDialog, "start_post");
        ft.commit();
        pendingDialogAction = 0;
    }

    /**
     * While paused the dismissal is recorded as -1, overriding a pending show, so a reply that
     * arrives while stopped leaves no dialog to show on return; with no dialog created the pending
     * action is left as it was.
     */
    private void dismissLoading() {

        if (paused) {
            pendingDialogAction = -1;
            return;
        }

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            pendingDialogAction = 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        TextView title = findViewById(R.id.title);
        title.setText(R.string.setting_login_title);

        usernameInput = findViewById(R.id.input_username);
        passwordInput = findViewById(R.id.input_password);
        loginButton = findViewById(R.id.button_login);

        loginButton.setOnClickListener(this);

        usernameInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);

        passwordInput.setTypeface(Typeface.DEFAULT);
        // Pre-fills the form from the saved user; setText fires the watcher, so a saved username
        // and password enable the button at once.
        user = IoTApplication.getUserInfo(this);
        if (user != null) {
            usernameInput.setText(user.getUsername());
            if (!TextUtils.isEmpty(user.getPsw()))
                passwordInput.setText(user.getPsw());
        }

        // Created on the main thread in onCreate; only message code 38, the login request tag,
        // produces a toast, using the text onError put in obj.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (msg.what == 38)
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_login:
                try {
                    // Requested before the JSON is built, so the dialog covers the whole round
                    // trip until onResponse or onError dismisses it.
                    showLoading();
                    JSONObject jsonObject = new JSONObject();
                    String login_account = usernameInput.getText().toString();
                    if (isEmail(login_account))
                        jsonObject.put("email", login_account);
                    else
                        jsonObject.put("username", login_account);
                    jsonObject.put("password", passwordInput.getText().toString());
                    // onResponse only acts on replies whose "tag" is "38", and onError parses the
                    // tag into the handler's message code; this activity is both the success
                    // listener and the error callback.
                    IoTApplication.getDataManager().postJson(this, "account/login/",
                            "38", null, jsonObject, this, this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        updateLoginButton();
        // Must be cleared before the replay below, or showLoading and dismissLoading would only
        // record the action again.
        paused = false;
        if (pendingDialogAction == 1) {
            showLoading();
        } else if (pendingDialogAction == -1)
            dismissLoading();
    }

    @Override
    protected void onStart() {

        super.onStart();

        paused = false;
    }

    @Override
    protected void onStop() {

        super.onStop();

        paused = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Set here as well as in onStop, since state can be saved before onStop runs and dialog
        // transactions must wait from then on.
        paused = true;
    }


    @Override
    public void onResponse(JSONObject response) {

        if (response == null)
            return;

        try {
            String tag = response.getString("tag");
            int result = Integer.parseInt(response.getString("result"));

            if (tag.equals("38")) {
                // Defaults used when no user was saved: unit 0 and language 4 are written into the
                // new user on success.
                int unit = 0;
                int language = 4;
                // Closed before the result is inspected, so every result code, including those
                // that show nothing, ends the loading state.
                dismissLoading();
                switch (result) {
                    case 200:   //登录成功
                        if (user != null) {
                            language = user.getLanguage();
                            unit = user.getTemperature_unit();
                        }
                        ModuleUser loggedIn = JSON.toJavaObject(JSON.parseObject(response.getJSONObject("data").toString()), ModuleUser.class);
                        // Accounts with is_show set or a user_right outside 0 to 2 are refused
                        // with a toast; returning here leaves the earlier user and saved data
                        // untouched and keeps the screen open.
                        if (loggedIn.isIs_show() || (loggedIn.getUser_right() != 0 && loggedIn.getUser_right() != 1 && loggedIn.getUser_right() != 2)) {
                            Toast.makeText(getApplicationContext(), R.string.setting_login_no_logging_prohibit, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        user = loggedIn;

                        // Language and unit come from the earlier saved user, not from the server,
                        // and the typed password and the response's "Set-Cookie" value are stored
                        // with the user.
                        user.setLanguage(language);
                        user.setTemperature_unit(unit);
                        user.setPsw(passwordInput.getText().toString());
                        String cookie = response.getString("Set-Cookie");
                        user.setUser_cookie(cookie);

                        Intent intent = new Intent(getApplicationContext(), SelectRoleActivity.class); // 跳转选择用户身份页面
                        // The user is saved before the order database is initialised for it and
                        // before the next screen starts.
                        IoTApplication.saveUserInfo(getApplicationContext(), user);
                        OrderDatabase.getInstance(getApplicationContext()).initForUser(this);
                        startActivity(intent);
                        finish();
                        break;
                    case 2:     // 不提示
                        break;
                    case 1:
                        Toast.makeText(getApplicationContext(), R.string.setting_login_email_not_exist, Toast.LENGTH_SHORT).show();
                        break;
                    case 18:
                        Toast.makeText(getApplicationContext(), R.string.setting_login_not_match, Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        Toast.makeText(getApplicationContext(), R.string.setting_login_account_not_active, Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        // Turns the server's "time" into attempts left out of 10: time 7 shows the
                        // warning with 3, while time 4 or less leaves more than 5 and shows the
                        // plain incorrect-password text.
                        int time = 10 - response.getInt("time");
                        String msg = time > 5 ? getResources().getString(R.string.exception_login_incorrect) :
                                getResources().getString(R.string.exception_login_warning, time);
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        break;
                    case 4005:
                        Toast.makeText(getApplicationContext(), R.string.exception_login_max_limit, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        // Any other result shows the server's "message" when present and
                        // non-empty, otherwise nothing.
                        if (response.has("message")) {
                            String message = response.getString("message");
                            if (!TextUtils.isEmpty(message))
                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * The tag must be numeric because it becomes the Message code; the toast is posted through the
     * handler instead of being shown here.
     */
    @Override
    public void onError(String tag, String msg) {

        dismissLoading();
        Message message = new Message();
        message.what = Integer.parseInt(tag);
        message.obj = msg;
        handler.sendMessage(message);
    }
}
