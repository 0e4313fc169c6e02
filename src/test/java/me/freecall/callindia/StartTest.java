/*
 * Starts MainActivity under Robolectric with native drawing, waits until the account exists and
 * its user id is in the drawer header, then checks the toolbar, drawer menu and bottom bar before
 * switching to the call tab. It prints what a user would see and draws the decor view at 480 by
 * 800 into a PNG. Account creation finishes off the main thread, so each step that depends on it
 * waits instead of asserting at once.
 */
package me.freecall.callindia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.android.material.navigation.NavigationView;

import net.whatscall.shadowcall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.ui.MainActivity;

/**
 * The start: the Application and MainActivity come up, the first start creates an account on the
 * server, and the main screen is printed and saved as target/main-screen.png (the README's start
 * command runs this test alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void mainActivityOpensWithToolbarDrawerAndCallTab() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An 8-character user id is the sign that the account has been created and stored.
        Wait.until("the new account", () -> CallCore.getInstance().getUserId().length() == 8);
        View header = ((NavigationView) activity.findViewById(R.id.navigation_view)).getHeaderView(0);
        // The header text is set after the account arrives, so this waits for it too; a plain
        // assert could run too early.
        Wait.until("the header's user id", () -> ((TextView) header.findViewById(R.id.uid)).getText()
                .toString().contains(CallCore.getInstance().getUserId()));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.toolbar_title), toolbar.getTitle().toString());
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        assertTrue(menu.findItem(R.id.navigation_balance).isVisible());
        // Logout and delete only need to exist, not be visible, unlike the balance item.
        assertTrue(menu.findItem(R.id.navigation_logout) != null && menu.findItem(R.id.navigation_delete) != null);
        BottomNavigationBar bar = activity.findViewById(R.id.bottom_navigation_bar);
        // Position 1 is where a new account lands, so the call tab has to be selected on purpose.
        assertEquals("a new user starts on the score tab", 1, bar.getCurrentSelectedPosition());
        bar.selectTab(0);
        // The fragment is found by tag through the framework fragment manager, and the test waits
        // because selecting a tab commits the fragment later.
        Wait.until("the call tab", () -> activity.getFragmentManager().findFragmentByTag("CallFragment").isVisible());

        System.out.println("toolbar: " + toolbar.getTitle());
        System.out.println("header: " + ((TextView) header.findViewById(R.id.uid)).getText() + " | "
                + ((TextView) header.findViewById(R.id.login)).getText());
        // Only visible items are printed, so hidden menu entries do not show in the output.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("menu: " + menu.getItem(i).getTitle());
            }
        }
        System.out.println("selected tab: " + bar.getCurrentSelectedPosition() + " ("
                + activity.getString(R.string.bottom_tab_phone) + ")");

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a 480 by 800 size whatever Robolectric's display reports; without
        // layout the views would have no size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
