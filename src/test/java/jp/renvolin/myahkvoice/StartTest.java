/*
 * Starts the app the way the launcher does and checks that the package has a launch intent.
 * MainActivity built from that intent shows HOME, COMPOSE and FAVORITE as action bar tabs backed
 * by a ViewPager of three pages, and with no sign-in done, the first activity it starts is
 * LoginActivity.
 */
package jp.renvolin.myahkvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.robolectric.RuntimeEnvironment;

import jp.renvolin.myahkvoice.activities.LoginActivity;
import jp.renvolin.myahkvoice.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsThreeTabsAndAsksToSignIn() throws Exception {
        // Unlike ComposeTest, nothing is signed in here.
        Backend.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.renvolin.myahkvoice");
        assertNotNull(launch);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        ActionBar bar = main.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(3, bar.getTabCount());
        assertEquals("HOME", bar.getTabAt(0).getText().toString());
        assertEquals("COMPOSE", bar.getTabAt(1).getText().toString());
        assertEquals("FAVORITE", bar.getTabAt(2).getText().toString());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());

        // Takes the first activity started during setup, which must be the login screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
