/*
 * Builds the Menu000 screen, checks that its list shows six entries with the Website773825 title
 * last, and checks that clicking that entry (position 5, id 5) starts the Website773825 activity.
 */
package com.mivorio.dev546104.app1025535;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test
    public void tappingAnEntryOpensItsScreen() {
        Menu000 home = Robolectric.buildActivity(Menu000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(6, list.getCount());
        assertEquals(home.getString(R.string.Website773825_activity_title), list.getItemAtPosition(5));
        list.performItemClick(null, 5, 5);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Website773825.class.getName(), started.getComponent().getClassName());
    }
}
