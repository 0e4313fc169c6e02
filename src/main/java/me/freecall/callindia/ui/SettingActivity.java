/*
 * Settings screen that shows the current calling country and the app version; tapping the country
 * row opens CountrySelectActivity. The country name is read from AppConfig in onResume rather than
 * onCreate, so coming back from the picker shows the new choice.
 */
package me.freecall.callindia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.util.DeviceInfo;

import net.whatscall.shadowcall.R;

/**
 * The calling country (picked in CountrySelectActivity, which stores it in AppConfig) and the app
 * version.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_title);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.setting_country_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is started without asking for a result, so the choice reaches this
                // screen only through AppConfig.
                startActivity(new Intent(SettingActivity.this, CountrySelectActivity.class));
            }
        });
        ((TextView) findViewById(R.id.setting_version)).setText(
                getString(R.string.setting_version, DeviceInfo.getVersionName(this)));
    }

    @Override
    protected void onResume() {
        // The version label is set once in onCreate, and only the country label is refreshed here.
        super.onResume();
        // Re-read after returning from the country picker.
        ((TextView) findViewById(R.id.setting_country_name)).setText(AppConfig.getInstance().getCountryName());
    }
}
