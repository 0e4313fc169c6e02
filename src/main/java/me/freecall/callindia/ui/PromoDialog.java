package me.freecall.callindia.ui;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import net.whatscall.shadowcall.R;

/**
 * promotion shown after good experiences (long calls, ads watched): tells the user how to earn
 * more credits by inviting friends
 */
public class PromoDialog {

    protected Context context;

    public PromoDialog(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.promo_title)
                .setMessage(R.string.promo_message)
                .setPositiveButton(R.string.promo_ok, null)
                .show();
    }
}
