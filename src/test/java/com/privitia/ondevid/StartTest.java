/*
 * Launches the demo activity on a Robolectric device and checks its first screen: a transparent
 * toolbar with three menu items, the mode and language spinners with readable selected views, the
 * two storage permission requests, and the fragment state left after the licence check refuses the
 * device.
 */
package com.privitia.ondevid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void demoActivityStartsWithItsScreenAndTheLicenceCheckRefusing() {
        // Device is a test helper that launches the activity and exposes the activity, the
        // fragment and lookups for views and menu items.
        Device device = new Device().launch();

        Toolbar toolbar = device.view(R.id.app_toolbar);
        // The support action bar must come from the app's toolbar, not from a window decor bar.
        assertEquals("android.support.v7.app.ToolbarActionBar", device.activity.getSupportActionBar().getClass().getName());
        // A colour of 0 means the toolbar background is fully transparent.
        assertEquals(0, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(3, toolbar.getMenu().size());
        assertEquals("English", device.menuItem(R.id.action_switch_lang).getTitle());

        // The fragment's root view must be attached directly inside R.id.container.
        assertSame(device.view(R.id.container), device.fragment.getView().getParent());
        Spinner modes = device.view(R.id.demoMode_spinner);
        Spinner languages = device.view(R.id.lang_spinner);
        assertEquals(Arrays.asList("Live recognition", "Detection", "Gallery"), Arrays.asList(
                modes.getItemAtPosition(0), modes.getItemAtPosition(1), modes.getItemAtPosition(2)));
        assertEquals(3, modes.getCount());
        assertEquals("English", languages.getSelectedItem());
        assertEquals(2, languages.getCount());
        // Both selected views must pass Device.readsOnWhite.
        assertTrue(Device.readsOnWhite(modes.getSelectedView()) && Device.readsOnWhite(languages.getSelectedView()));

        // Grants every pending request and returns the permissions that were asked for, in this
        // order.
        assertEquals(Arrays.asList("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"),
                device.answerPermissions(true));
        // The stand-in licence check refuses this device: no model is unpacked (naEatKiwi, which
        // the stand-in lacks, is never called) and the fake-card mode stays off.
        assertEquals(-1, (int) ReflectionHelpers.getField(device.fragment, "deviceIndex"));
        assertFalse(ReflectionHelpers.getField(device.fragment, "isFakeCardMode"));
    }
}
