package me.freecall.callindia.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.whatscall.shadowcall.R;

/**
 * shows the credits won; its button closes the dialog and asks the listener for the ad
 */
public class CreditDialog {

    public interface CreditDialogListener {
        public void onAdRequest();
    }

    protected Activity activity;
    protected int credit = 0;
    protected CreditDialogListener listener;

    public CreditDialog(Activity activity) {
        this.activity = activity;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public void setListener(CreditDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_credit, null);
        ((TextView)view.findViewById(R.id.credit_value)).setText(String.valueOf(credit));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.credit_dialog_title);
        builder.setView(view);
        // Not cancelable: the score tab waits for the button (and the ad after it) before it
        // takes taps again.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.credit_dialog_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null)
                    listener.onAdRequest();
            }
        });
        builder.show();
    }
}
