/*
 * Checks LogoActivity's routing by stored uid: with none it opens LoginActivity, with one it opens
 * MainActivity, and it finishes in both cases.
 */
package com.melvotra.fqpassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvotra.fqpassengergd.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest extends AppTestSupport {

    private LogoActivity start() {
        return Robolectric.buildActivity(LogoActivity.class).setup().get();
    }

    @Test
    public void withoutUidOpensLoginAndFinishes() {
        LogoActivity activity = start();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withStoredUidOpensMain() {
        // Writes "uid" straight into the app's preferences, with no sign-in, before the activity
        // starts.
        PrefsHelper.getEditor(RuntimeEnvironment.getApplication()).putString("uid", "1").commit();
        LogoActivity activity = start();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
