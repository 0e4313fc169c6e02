/*
 * Shows the user's id and a prepared invite message, and shares that message through the system
 * chooser. The message is built once in onCreate from the app name, the current CallCore user id
 * and a Play Store link for this package. The same string is both displayed and sent.
 */
package me.freecall.callindia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import me.freecall.callindia.core.CallCore;

import net.whatscall.shadowcall.R;

/**
 * Shows the user id that friends enter as their inviter, and shares an invite text.
 */
public class InviteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.invite_title);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String userId = CallCore.getInstance().getUserId();
        // The store link is built from getPackageName(), so it always points at the listing of the
        // installed package id.
        final String text = getString(R.string.invite_share_text, getString(R.string.app_name), userId,
                "https://play.google.com/store/apps/details?id=" + getPackageName());
        ((TextView) findViewById(R.id.invite_user_id)).setText(getString(R.string.invite_my_id, userId));
        ((TextView) findViewById(R.id.invite_text)).setText(text);

        findViewById(R.id.invite_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain-text ACTION_SEND lets any app that accepts text receive the message, and
                // the chooser is titled with the share button's string.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(intent, getString(R.string.invite_share_btn)));
            }
        });
    }
}
