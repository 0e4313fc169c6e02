/*
 * Shows the promoted apps from the PromoAppList singleton in a list and hands a tapped row's
 * package name to MarketOpener. The same list object backs both the adapter and the click handler,
 * so a row position always indexes the app that row shows.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

import me.freecall.callindia.tracking.PromoAppList;
import me.freecall.callindia.util.MarketOpener;

import net.whatscall.shadowcall.R;

/**
 * Lists the promoted apps; tapping one opens its market page. PackageWatcher reports the install.
 */
public class InstallRecommandActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_recommand);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.install_app_title);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final List<PromoAppList.PromoApp> apps = PromoAppList.getInstance().getApps();
        ListView listView = findViewById(R.id.install_app_list);
        // When the promo list is empty, the list hides itself and shows this view instead.
        listView.setEmptyView(findViewById(R.id.install_app_empty));
        // Passing R.id.promo_title makes ArrayAdapter write each item's toString() into the title
        // view; getView then overwrites it with the real title.
        listView.setAdapter(new ArrayAdapter<PromoAppList.PromoApp>(this, R.layout.item_promo_app, R.id.promo_title, apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates item_promo_app or reuses convertView, so both texts are
                // set again here for recycled rows.
                View view = super.getView(position, convertView, parent);
                PromoAppList.PromoApp app = getItem(position);
                ((TextView) view.findViewById(R.id.promo_title)).setText(app.title);
                ((TextView) view.findViewById(R.id.promo_desc)).setText(app.description);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the app in the captured list by the clicked position, which matches the
                // adapter's order.
                MarketOpener.openMarket(InstallRecommandActivity.this, apps.get(position).packageName);
            }
        });
    }
}
