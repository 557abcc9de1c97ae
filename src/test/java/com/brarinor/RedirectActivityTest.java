/*
 * Launches RedirectActivity with a url extra. It should start MainActivity with the same url and
 * the clear-top, single-top and new-task flags, then finish.
 */
package com.brarinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedirectActivityTest {
    @Test
    public void forwardsUrlToMainActivityAndFinishes() {
        RedirectActivity activity = Robolectric.buildActivity(RedirectActivity.class,
                new Intent().putExtra("url", "https://localhost/admin/chats/9")).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://localhost/admin/chats/9", started.getStringExtra("url"));
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking with the three flags lets other flags be set as well, as long as all three are
        // present.
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(activity.isFinishing());
    }
}
