/*
 * Keeps all of its state in fields and pushes it to the views through refresh, so setters may be
 * called before the views exist and take effect once onCreateView runs. The switch methods set
 * several flags at once to turn the same instance into a confirmation, an error prompt or a
 * choice. onClick picks the listener by button id, and closes the dialog when that button has no
 * listener or when autoDismiss is on. An instance restored with a rebuilt screen removes itself.
 */
package com.galnenor.iot.lilly.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.galnenor.iot.lilly.R;

/**
 * The app's one dialog: a title, a message, a progress bar and a confirm and a cancel button.
 * The same instance is reused as a loading dialog, a confirmation and an error prompt, so every
 * setter also updates a dialog that is already showing.
 * <p>
 * A button calls its listener with the clicked view ({@code R.id.correct_button} or
 * {@code R.id.dialog_cancel}); a button without a listener closes the dialog.
 */
public class ConfirmDialog extends DialogFragment implements View.OnClickListener {

    private String title;
    private String message;
    private String confirmText;
    private String cancelText;
    private boolean showProgress;
    /**
     * A button shows only when showButtons and its own flag are both true, so showButtons hides
     * both at once.
     */
    private boolean showButtons = true;
    private boolean showConfirm = true;
    private boolean showCancel = true;
    /**
     * Off by default: a button with a listener leaves the dialog open unless the listener closes
     * it.
     */
    private boolean autoDismiss;
    private boolean canceledOnTouchOutside = true;
    /**
     * Held only for getDialogTag; nothing in the dialog reads it.
     */
    private String dialogTag;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    /**
     * Null before onCreateView and after onDestroyView; refresh checks titleView alone and assumes
     * the others match it.
     */
    private TextView titleView;
    private TextView messageView;
    private View progressView;
    private Button confirmButton;
    private Button cancelButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Its texts and listeners are the closed screen's and are not saved: one restored with
        // a rebuilt screen is dropped
        if (savedInstanceState != null) {
            // Turns off the dialog window before the dismiss, so the restored instance is removed
            // without being shown.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        titleView = view.findViewById(R.id.dialog_title);
        messageView = view.findViewById(R.id.dialog_message);
        progressView = view.findViewById(R.id.dialog_progress);
        confirmButton = view.findViewById(R.id.correct_button);
        cancelButton = view.findViewById(R.id.dialog_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Applies any state set before the views existed.
        refresh();
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Reads the field, so a value set before the dialog was built still applies;
        // setCanceledOnTouchOutside updates a dialog that already exists.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without the views, later setters only store their state instead of touching a destroyed
        // layout.
        titleView = null;
        messageView = null;
        progressView = null;
        confirmButton = null;
        cancelButton = null;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the confirm button counts as cancel.
        View.OnClickListener listener = v.getId() == R.id.correct_button ? confirmListener : cancelListener;
        if (listener == null) {
            // The state-loss variant lets a button close the dialog even after the host's state
            // has been saved.
            dismissAllowingStateLoss();
            return;
        }
        listener.onClick(v);
        // isAdded skips the dismiss when the listener has already closed or removed the dialog.
        if (autoDismiss && isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    /** Applies the current state to the views, if they exist. */
    private void refresh() {
        if (titleView == null) {
            return;
        }
        titleView.setText(title);
        // A null or empty title hides the title row; a null message is still set and leaves the
        // message blank.
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        messageView.setText(message);
        progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        // A null text leaves the current label in place, so once a text is set it stays until
        // another replaces it.
        if (confirmText != null) {
            confirmButton.setText(confirmText);
        }
        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }
        confirmButton.setVisibility(showButtons && showConfirm ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(showButtons && showCancel ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title) {
        this.title = title;
        refresh();
    }

    public void setMessage(String message) {
        this.message = message;
        refresh();
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        refresh();
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
        refresh();
    }

    /**
     * Listeners do not refresh the views, since nothing on screen shows them.
     */
    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        refresh();
    }

    public void setShowButtons(boolean showButtons) {
        this.showButtons = showButtons;
        refresh();
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
        refresh();
    }

    /** A mandatory dialog has no cancel button and is not closed by back or a touch outside. */
    public void setMandatory(boolean mandatory) {
        // Passing false brings back the cancel button, back-press cancelling and outside-touch
        // cancelling together.
        setShowCancel(!mandatory);
        setCancelable(!mandatory);
        setCanceledOnTouchOutside(!mandatory);
    }

    /** Whether the dialog closes itself after a button's listener has run. */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
    }

    public void setDialogTag(String dialogTag) {
        this.dialogTag = dialogTag;
    }

    public String getDialogTag() {
        return dialogTag;
    }

    /** Turns the dialog into a message with only the confirm button, which calls the listener. */
    public void switchToConfirm(String message, View.OnClickListener listener) {
        // The title and the cancel listener are kept, so a later switch that shows cancel again
        // reuses them.
        this.message = message;
        this.confirmListener = listener;
        showProgress = false;
        showButtons = true;
        showConfirm = true;
        showCancel = false;
        refresh();
    }

    /** Turns the dialog into an error message with only the cancel button, which calls the listener. */
    public void showFailure(String message, View.OnClickListener listener) {
        this.message = message;
        this.cancelListener = listener;
        showProgress = false;
        showButtons = true;
        showConfirm = false;
        showCancel = true;
        refresh();
    }

    /** Turns the dialog into a question with both buttons. */
    public void switchToChoice(String title, String message) {
        // Listeners are left as they were, so each button keeps whatever listener was last set for
        // it.
        this.title = title;
        this.message = message;
        showProgress = false;
        showButtons = true;
        showConfirm = true;
        showCancel = true;
        refresh();
    }
}
