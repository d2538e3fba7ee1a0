/*
 * Drives the help screen under Robolectric. It builds DirectionActivity and checks its title, then
 * clicks the user guide row and reads the next started intent from the activity's shadow.
 * Robolectric only records that intent and does not launch it, so the test builds
 * InstructionActivity on its own to check the guide's title. Last, it hands the help screen a home
 * menu item and checks that the screen finishes.
 */
package com.fenverio.endoscope.ui;

import android.view.MenuItem;

import com.fenverio.endoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirectionActivityTest {

    /** The help screen shows its title and back; the user guide row opens the guide. */
    @Test
    public void helpOpensUserGuide() {
        DirectionActivity help = Robolectric.buildActivity(DirectionActivity.class).setup().get();
        assertEquals(help.getString(R.string.direction), help.getTitle().toString());

        // The click's only visible effect is the intent queued on the shadow, which
        // getNextStartedActivity removes and returns.
        help.findViewById(R.id.user_guide).performClick();
        assertEquals(InstructionActivity.class.getName(),
                shadowOf(help).getNextStartedActivity().getComponent().getClassName());

        InstructionActivity guide = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        assertEquals(guide.getString(R.string.user_guide), guide.getTitle().toString());

        // android.R.id.home is the action bar's up button, so this stands for the user pressing
        // back in the bar.
        MenuItem back = new RoboMenuItem(android.R.id.home);
        help.onOptionsItemSelected(back);
        assertTrue(help.isFinishing());
    }
}
