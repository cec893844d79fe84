package com.raltania.bootcontrol;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.buttonStartStop));
    }

    @Test
    public void autorunListOpens() {
        AutorunList a = Robolectric.buildActivity(AutorunList.class).setup().get();
        assertNotNull(a.getDataProvider());
    }
}
