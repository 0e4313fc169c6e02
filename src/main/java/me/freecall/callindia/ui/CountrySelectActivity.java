/*
 * Lists the countries from CoreServices with flag, name and dial code. A tap saves that country's
 * dial code and name in AppConfig, sets RESULT_OK and closes. The caller gets no data in the
 * result and has to read the choice from AppConfig. The back arrow closes without setting a
 * result.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import me.freecall.callindia.core.AppConfig;
import me.freecall.callindia.core.CoreServices;

import net.whatscall.shadowcall.R;

/**
 * lists the countries with flag and dial code; the tapped one is stored in AppConfig
 */
public class CountrySelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_select);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.country_select_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The layout id passed to ArrayAdapter is not used for drawing, because getView inflates
        // and fills item_country itself.
        final ArrayAdapter<CoreServices.CountryInfo> adapter = new ArrayAdapter<CoreServices.CountryInfo>(
                this, R.layout.item_country, CoreServices.getInstance().getCountries()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row and inflates only when there is none.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.item_country, parent, false);
                CoreServices.CountryInfo ci = getItem(position);
                ((ImageView)view.findViewById(R.id.country_flag)).setImageBitmap(ci.getFlag());
                ((TextView)view.findViewById(R.id.country_name)).setText(ci.name);
                ((TextView)view.findViewById(R.id.country_dial)).setText("+" + ci.dialCode);
                return view;
            }
        };

        ListView list = findViewById(R.id.country_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CoreServices.CountryInfo ci = adapter.getItem(position);
                // The choice is stored globally, before the screen reports RESULT_OK.
                AppConfig.getInstance().setCountry(ci.dialCode, ci.name);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
