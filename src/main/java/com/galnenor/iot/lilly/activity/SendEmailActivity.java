/*
 * Sends a report for one order, received as the "orderId" extra, to one or more email addresses.
 * The form starts with one input and grows through the plus button. Tapping a field toggles a
 * popup of previously saved addresses, and picking one fills the field last tapped. sendReport
 * validates the fields, posts a JSON request with this activity as both response listener and
 * error callback, and saves the field contents in Prefs. A loading dialog covers the request;
 * onResponse then opens SendEmailSuccessActivity or turns the dialog into a retry prompt, while
 * onError dismisses it through a Handler and shows a toast.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;
import com.galnenor.iot.lilly.data_module.EmailAddress;
import com.galnenor.iot.lilly.data_module.ModuleUser;
import com.galnenor.iot.lilly.network.ErrorCallback;
import com.galnenor.iot.lilly.network.VolleyRequestUtil;
import com.galnenor.iot.lilly.permission.Prefs;
import com.galnenor.iot.lilly.permission.StringUtils;
import com.galnenor.iot.lilly.widget.ConfirmDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendEmailActivity extends BaseActivity implements View.OnClickListener, Response.Listener<JSONObject>, ErrorCallback {

    private final String tag = "SendEmailActivity";
    private String orderId;
    private LinearLayout emailContainer;
    /**
     * Holds every address input in display order. A field's position here is the value stored in
     * selectedIndex and the order in which sendReport reads them.
     */
    private ArrayList<EditText> emailFields;
    private Handler handler;
    private ConfirmDialog loadingDialog;
    /**
     * True from onSaveInstanceState or onStop until the next onStart or onResume. Dialog show and
     * dismiss are skipped while it is set, because fragment dialog transactions after state is
     * saved can throw.
     */
    private boolean isStopped;
    private PopupWindow popupWindow;
    /**
     * Read once in onCreate. The popup rows are built from this list on first open only.
     */
    private List<String> savedAddresses;
    /**
     * Lets a second tap on a field close the popup. Every dismiss path resets it to false.
     */
    private boolean popupShowing = false;
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        orderId = intent.getStringExtra("orderId");
        //set up views
        setContentView(R.layout.airway_bill);
        //titlebar
        TextView cancelView = findViewById(R.id.cancelView);
        TextView titleView = findViewById(R.id.titleView);
        TextView doneView = findViewById(R.id.doneView);
        // main body
        EditText emailInput = findViewById(R.id.emailInput);
        LinearLayout addEmailButton = findViewById(R.id.plusIconWrapper);
        emailContainer = findViewById(R.id.email_contain);

        //set ui
        cancelView.setText(R.string.cancel);
        titleView.setText(R.string.email);
        doneView.setText(R.string.send);
        //add listeners
        cancelView.setOnClickListener(this);
        doneView.setOnClickListener(this);
        addEmailButton.setOnClickListener(this);
        emailFields = new ArrayList<EditText>();
        emailFields.add(emailInput);
        // Created without a Looper on the thread running onCreate, so messages posted from onError
        // are handled there, where the dialog and toasts may be touched.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Only what == -1 is acted on; any other message is consumed and ignored.
                if(message.what == -1){
                    //error
                    dismissLoading();
                    Toast.makeText(getApplicationContext(), message.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        // Only the layout's own input is in the list at this point, so this attaches index 0.
        // Fields added later get their listener in onClick.
        for(int i = 0; i < emailFields.size(); i++){
            // Each listener captures its own index so the popup writes back into the field that
            // was tapped.
            final int index = i;
            emailFields.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedIndex = index;
                    togglePopup(view);
                }
            });
        }

        EmailAddress emailAddr = Prefs.getEmailAddress(getApplicationContext());
        // With nothing saved yet, the popup opens with no rows.
        if(emailAddr != null){
            savedAddresses = emailAddr.getAddressList();
        }else{
            savedAddresses = new ArrayList<String>();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isStopped = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
    }

    private void dismissLoading(){
        if(isStopped){
            return;
        }
        // loadingDialog is null until showLoading has run once, so an error before any send
        // changes nothing here.
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
    }

    /**
     * The first non-empty invalid address aborts the whole send, and no other address is sent.
     * Empty fields are left out of the request but still go into the saved list.
     */
    private void sendReport(){
        try {
            JSONArray emailArr = new JSONArray();
            List<String> addrList = new ArrayList<String>();
            for (EditText field : emailFields) {
                String email = field.getText().toString();
                boolean isValid = StringUtils.isValidEmail(email);
                if(!TextUtils.isEmpty(email) && !isValid){
                    //once not valid, prompt user
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.email_not_valid, email), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(!TextUtils.isEmpty(email)){
                    emailArr.put(field.getText().toString());
                }
                addrList.add(field.getText().toString());
            }
            // If every field is empty, nothing is sent, shown or saved.
            if (emailArr.length() > 0) {
                showLoading();
                JSONObject json = new JSONObject();
                json.put("order_id", orderId);
                json.put("unit", IoTApplication.getUserInfo(this).getTemperature_unit());
                // Dividing by 3,600,000 (milliseconds per hour) keeps whole hours only. An offset
                // of 19,800,000 becomes 5, and a negative offset truncates toward zero.
                json.put("zone", IoTApplication.getTimeZoneOffset() / 3600000L);
                json.put("email", emailArr);
                ModuleUser user = IoTApplication.getUserInfo(this);
                // onResponse() only acts on responses whose tag is 35, the same value passed here.
                VolleyRequestUtil.getInstance().postJson(this, "temperature/get_report/", "35", user.getUser_cookie(), json, this, this);

                //save sent email addresses
                EmailAddress emailAddress = new EmailAddress();
                // Saved after postJson returns, not after a response arrives, so the addresses are
                // kept even if the send later fails.
                emailAddress.setAddressList(addrList);
                Prefs.saveEmailAddress(this, emailAddress);
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Opens the popup under the tapped field, or closes it if it is already open. The window and
     * its rows are inflated on first use and reused on every later open.
     */
    private void togglePopup(View clickedView){
        if(!popupShowing){
            if(popupWindow == null){
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.layout_order_groups, null, false);
                // The final true makes the window focusable, so it receives key and touch events
                // while it is open.
                popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                LinearLayout groupList = popupView.findViewById(R.id.group_list);
                for(int i = 0; i < savedAddresses.size(); i++){
                    View addressView = LayoutInflater.from(this).inflate(R.layout.layout_group_item, null);
                    addressView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //get address string
                            RelativeLayout parentView = (RelativeLayout) view;
                            // Expects each row's root to be a RelativeLayout whose first child
                            // shows the address; changing the row layout breaks these casts.
                            TextView addressView = (TextView) parentView.getChildAt(0);

                            //set this back
                            EditText emailInput = emailFields.get(selectedIndex);
                            // selectedIndex names the field that opened the popup, so the chosen
                            // address lands there.
                            emailInput.setText(addressView.getText().toString());
                            //close
                            popupWindow.dismiss();
                            popupShowing = false;
                        }
                    });
                    TextView addressText = addressView.findViewById(R.id.group_title);
                    TextView deleteView = addressView.findViewById(R.id.delete_address);
                    addressText.setText(savedAddresses.get(i));
                    groupList.addView(addressView);
                    // Removing a row changes only this popup's views; savedAddresses and the
                    // stored prefs keep the address. The row stays gone for as long as this popup
                    // instance is reused. Returning false leaves the touch unconsumed.
                    deleteView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            View addressView = (View) view.getParent();
                            LinearLayout addressContainer = (LinearLayout) addressView.getParent();
                            addressContainer.removeView(addressView);
                            return false;
                        }
                    });
                }
                // A background drawable, even a transparent one, is needed for outside touches and
                // back presses to dismiss a PopupWindow.
                popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                // A touch outside or back closes it too, so the next tap on a field opens it again.
                popupWindow.setOnDismissListener(() -> popupShowing = false);
            }
            // The popup is placed at the field's window x and bottom edge. For example, a field at
            // y 300 with height 120 opens it at y 420.
            int[] locations = new int[2];
            clickedView.getLocationInWindow(locations);
            int verticalLocation = locations[1] + clickedView.getHeight();
            popupWindow.showAtLocation(clickedView, Gravity.NO_GRAVITY, locations[0], verticalLocation);
            popupShowing = true;
        }else{
            popupWindow.dismiss();
            popupShowing = false;
        }
    }

    /**
     * One dialog instance is reused across sends, and it is not shown at all while the activity is
     * stopped.
     */
    private void showLoading(){
        if(loadingDialog == null){
            loadingDialog = new ConfirmDialog();
        }
        if(!isStopped) {
            loadingDialog.setCancelable(true);
            loadingDialog.setMessage(getResources().getString(R.string.loading));
            loadingDialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Does not show the dialog again. It relabels the existing loading dialog's confirm button to
     * OK so the user can close it, and does nothing if no send has created the dialog.
     */
    private void showRetryPrompt(){
        if(loadingDialog != null){
            loadingDialog.setConfirmText(getResources().getString(R.string.ok));
            loadingDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissLoading();
                }
            });
        }
    }

    @Override
    public void onErrorResponse(VolleyError networkError) {

    }

    /**
     * Tag and result arrive as strings and are parsed to ints. A missing or non-numeric value ends
     * in the catch and leaves the dialog as it is.
     */
    @Override
    public void onResponse(JSONObject json) {
        if(json != null){
            try {
                int tag = Integer.parseInt(json.getString("tag"));
                int result = Integer.parseInt(json.getString("result"));
                switch(tag){
                    case 35:{
                        if(result == 1){
                            //success
                            dismissLoading();
                            //close
                            Intent intent = new Intent(SendEmailActivity.this, SendEmailSuccessActivity.class);
                            startActivity(intent);
                            // finish() removes this form, so leaving the success screen does not
                            // return to it.
                            finish();
                        }else{
                            //failure
                            showRetryPrompt();
                        }
                        break;
                    }
                }
            }catch(Exception e){e.printStackTrace();}
        }
    }

    /**
     * Only msg is forwarded, and the tag is unused. The handler then dismisses the loading dialog
     * and shows msg as a toast.
     */
    @Override
    public void onError(String tag, String msg) {
        Message message = new Message();
        message.what = -1;
        message.obj = msg;
        handler.sendMessage(message);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.cancelView:{
                finish();
                break;
            }
            case R.id.plusIconWrapper:{
                //add email address view
                if(emailFields.add(new EditText(this))){
                    EditText email = emailFields.get(emailFields.size() - 1);
                    // Sets the field to full width and input_height tall, with a tiny_gap top
                    // margin separating it from the field above.
                    LinearLayout.LayoutParams itemLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.input_height));
                    int topMargin = (int) getResources().getDimension(R.dimen.tiny_gap);
                    itemLayoutParam.setMargins(0, topMargin, 0, 0);
                    email.setLayoutParams(itemLayoutParam);
                    email.setBackgroundResource(R.drawable.email_address_shape);
                    int padding = (int)getResources().getDimension(R.dimen.padding3);
                    email.setPadding(padding, padding, padding, padding);
                    email.setHint(R.string.your_email);
                    // setTextSize(float) uses scaled pixels, so this is 14sp.
                    email.setTextSize(14f);
                    // Index of the new field, for example 1 for the first added one, which its
                    // listener stores in selectedIndex before opening the popup.
                    final int index = emailFields.size() - 1;
                    email.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedIndex = index;
                            togglePopup(view);
                        }
                    });
                    emailContainer.addView(email);
                }
                break;
            }
            case R.id.doneView:{
                sendReport();
                break;
            }
        }
    }
}
