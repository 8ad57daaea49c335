package com.ixledor.permission;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README), run only by `mvn test -Dtest=Launcher`: plays the device with the apps of
 * stubs/device.txt, starts the app as Android does and prints what its All apps tab shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Device.install("group");
        Device.install("app");
        MainActivity activity = Device.launch(new Intent()).get();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.pager);
        System.out.println("\n" + ((TextView) activity.findViewById(R.id.cusTitle)).getText() + ", All apps:");
        for (int page = 0; page < tabs.getTabCount(); page++) {
            System.out.println("  " + tabs.getTabAt(page).getText() + ":");
            for (String name : Device.names(pager.getChildAt(page).findViewById(R.id.recyclerView))) {
                System.out.println("    " + name);
            }
        }
    }
}
