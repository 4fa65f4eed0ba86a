/*
 * Drives the splash, home and permission screens under Robolectric, moving the main looper's clock
 * forward by hand so delayed work runs only when a test lets it. Each test starts from
 * TestSupport.freshApp(), so saved state and granted permissions don't carry over between tests.
 * The splash tests check that the start of home fires at exactly 1000 ms and not at all once the
 * splash is destroyed. The home tests either grant PERMISSIONS up front, so no explanation dialog
 * gets in the way of the tabs, or grant nothing and check that the dialog comes first and that
 * confirming it requests the permissions.
 */
package com.valbenia.ibst1.view;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.TestSupport;
import com.valbenia.ibst1.view.home.ExportFilesFragment;
import com.valbenia.ibst1.view.home.HomeActivity;
import com.valbenia.ibst1.view.home.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The splash opens Home; Home's two tabs; the permission explanation. */
@RunWith(RobolectricTestRunner.class)
public class FlashAndHomeTest {

    /**
     * The four permissions in the order the home screen must request them; assertArrayEquals
     * compares order too, and the tab test grants them so no explanation dialog appears.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void splashOpensHomeAfterOneSecondAndClosesItself() {
        FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
        // 900 ms is just short of the delay: nothing started yet and the splash still running.
        ShadowLooper.idleMainLooper(900, MILLISECONDS);
        assertNull(shadowOf(flash).getNextStartedActivity());
        assertFalse(flash.isFinishing());

        // 100 ms more makes 1000 ms in all, so the delayed start falls due and runs now.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        Intent next = shadowOf(flash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(flash.isFinishing());
    }

    @Test
    public void splashLeftWithinTheSecondDoesNotOpenHome() {
        ActivityController<FlashActivity> flash = Robolectric.buildActivity(FlashActivity.class).setup();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        // Torn down at 500 ms, halfway through the delay; the 2000 ms idled next is well past
        // where the start would fall, so a null next intent shows the pending start is dropped
        // once the splash is destroyed.
        flash.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        assertNull(shadowOf(flash.get()).getNextStartedActivity());
    }

    @Test
    public void homeShowsDevicesFirstAndTheTabsSwitchPagesAndImages() {
        app().grantPermissions(PERMISSIONS);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs whatever setup posted, so a dialog posted rather than shown at once would still be
        // caught by the next check.
        ShadowLooper.idleMainLooper();
        assertNull("nothing to explain", ShadowDialog.getLatestDialog());
        ViewPager pager = home.findViewById(R.id.home_vp_fragment);
        ImageView homeTab = home.findViewById(R.id.view_home_iv_home);
        ImageView filesTab = home.findViewById(R.id.view_home_iv_files);

        // Page 0 holds HomeFragment, the device list must be on screen, and only the home tab
        // image may be in its checked form.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shownPage(home) instanceof HomeFragment);
        assertTrue(home.findViewById(R.id.fragment_home_deviceList).isShown());
        assertEquals(R.mipmap.home_checked, image(homeTab));
        assertEquals(R.mipmap.files, image(filesTab));

        home.findViewById(R.id.home_ng_files).performClick();
        // Lets the pager's posted work run before the page and the tab images are read.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shownPage(home) instanceof ExportFilesFragment);
        assertEquals(R.mipmap.home, image(homeTab));
        assertEquals(R.mipmap.files_checked, image(filesTab));

        // Switching back must restore the starting images, so the images follow the page and are
        // not set only once.
        home.findViewById(R.id.home_ng_home).performClick();
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shownPage(home) instanceof HomeFragment);
        assertEquals(R.mipmap.home_checked, image(homeTab));
        assertEquals(R.mipmap.files, image(filesTab));
    }

    @Test
    public void missingPermissionsAreExplainedAndConfirmingAsksForAllFour() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With nothing granted, the explanation dialog must already be showing straight after
        // setup.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.dialog_message_blt_permission),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No request before the user confirms: the dialog comes first.
        assertNull(shadowOf(home).getLastRequestedPermission());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the request posted by the button's click run before it is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    private static ShadowApplication app() {
        // Robolectric keeps granted permissions on the application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The page the pager shows: the one it told is visible to the user (the pager's scroll runs on drawing). */
    private static Fragment shownPage(HomeActivity home) {
        Fragment shown = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.getUserVisibleHint()) {
                // At most one page may be marked visible; a second one fails here instead of
                // whichever came first being returned.
                assertNull(shown);
                shown = f;
            }
        }
        // Null when no fragment is marked visible.
        return shown;
    }


    private static int image(ImageView view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so tab images
        // are compared by id rather than by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
