/*
 * Robolectric tests of the settings screen. Each test launches MainActivity through Launch, drives
 * its widgets, menu and dialogs, and checks what reaches the shared settings file, which intents
 * are started or stopped, and the colour of the restart button. The restart button turns RED when
 * a saved setting changes and is white after loading or after a restart, so several tests use its
 * colour as proof that a change was recorded. Robolectric gives every test a fresh application and
 * settings file, so a test has no saved values unless it writes them first.
 */
package app.zenrilin.floatingcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The colour the restart button takes once a setting has changed; the equality checks only
     * hold while it matches the activity's own colour.
     */
    private static final int RED = Color.parseColor("#FF2F2F");
    private final Application app = RuntimeEnvironment.getApplication();

    /** Chooses the item from the screen's own options menu. */
    private static void choose(MainActivity activity, int item) {
        // Filling a RoboMenu through the activity's own onCreateOptionsMenu gives the real item
        // ids, so findItem returns the item the activity handles; an id the menu lacks gives null.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(item));
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, where the spinner's selection callback
        // arrives, before the test checks what was saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void launchStartsTheServiceAndShowsTheSavedSettings() {
        // Alpha 0.4 shows as progress 40 and "40%"; icon 2 shows icon3, because icons count from
        // zero, while theme 1 shows theme1.
        Launch.prefs().edit().putFloat("alpha", 0.4f).putBoolean("vibration", true).putInt("icon", 2)
                .putInt("theme", 1).putString("size", "mini").commit();
        MainActivity activity = Launch.launch();

        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(40, activity.alpha.getProgress());
        assertEquals("40%", activity.alphaDisplay.getText().toString());
        assertTrue(activity.vibration.isChecked());
        assertEquals(R.mipmap.icon3, Launch.shownResource(activity.icon));
        assertEquals(R.drawable.theme1, Launch.shownResource(activity.theme));
        assertEquals("mini", activity.size.getSelectedItem());
        assertNotNull(activity.findViewById(R.id.adView));
        // White, because loading the saved values does not count as a change.
        assertEquals(Color.WHITE, activity.restartButton.getCurrentTextColor());
    }

    @Test
    public void firstLaunchShowsTheServiceDefaults() {
        MainActivity activity = Launch.launch();
        // With nothing saved, the screen shows the service's defaults: full opacity and the normal
        // size.
        assertEquals(100, activity.alpha.getProgress());
        assertEquals("normal", activity.size.getSelectedItem());
    }

    @Test
    public void hintShowsOnEachLaunchUntilItsButtonIsPressedAndFromTheMenu() {
        Launch.launch();
        MainActivity activity = Launch.launch();
        // Both launches show the hint because sawhint is still unset; the latest dialog belongs to
        // the second activity.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn).performClick();
        assertTrue(Launch.prefs().getBoolean("sawhint", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Launch.launch();
        // Still 2: once sawhint is saved, a third launch adds no dialog, yet the menu's hint item
        // shows one regardless.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        choose(activity, R.id.hint);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opacityAndVibrationAreSavedAndTurnRestartRed() {
        MainActivity activity = Launch.launch();
        activity.alpha.setProgress(75);
        assertEquals("75%", activity.alphaDisplay.getText().toString());
        // Progress 75 is stored as 0.75, so the slider value is the saved float times 100.
        assertEquals(0.75f, Launch.prefs().getFloat("alpha", 0), 0);
        assertEquals(RED, activity.restartButton.getCurrentTextColor());

        // Reset to white so the next check proves that the vibration switch alone turns it red
        // again.
        activity.restartButton.setTextColor(Color.WHITE);
        activity.vibration.setChecked(true);
        assertTrue(Launch.prefs().getBoolean("vibration", false));
        assertEquals(RED, activity.restartButton.getCurrentTextColor());
    }

    @Test
    public void sizeIsSavedOnlyWhenChosenAndChanged() {
        Launch.prefs().edit().putString("size", "normal").commit();
        MainActivity activity = Launch.launch();
        // The size was saved as normal beforehand, so the spinner's first selection matches it and
        // nothing new is written.
        assertEquals("normal", Launch.prefs().getString("size", null));
        assertEquals("normal", activity.size.getSelectedItem());

        // Index 1 is the size already saved, so choosing it is no change and the button stays
        // white; index 0 is mini, a real change, which is saved and turns the button red.
        activity.size.setSelection(1);
        idle();
        assertEquals(Color.WHITE, activity.restartButton.getCurrentTextColor());

        activity.size.setSelection(0);
        idle();
        assertEquals("mini", Launch.prefs().getString("size", null));
        assertEquals(RED, activity.restartButton.getCurrentTextColor());
    }

    @Test
    public void choosersSaveAndShowTheChoiceAndCancelSavesNothing() {
        MainActivity activity = Launch.launch();
        activity.icon.performClick();
        assertTrue(activity.iconDialog.isShowing());
        // Picking icon4 saves index 3, closes the dialog, updates the preview and marks a change.
        activity.iconDialog.findViewById(R.id.icon4).performClick();
        assertFalse(activity.iconDialog.isShowing());
        assertEquals(3, Launch.prefs().getInt("icon", 0));
        assertEquals(R.mipmap.icon4, Launch.shownResource(activity.icon));
        assertEquals(RED, activity.restartButton.getCurrentTextColor());

        activity.theme.performClick();
        activity.themeDialog.findViewById(R.id.cancel).performClick();
        assertFalse(activity.themeDialog.isShowing());
        // Cancel closes the theme dialog without writing any key, so the theme entry stays absent.
        assertFalse(Launch.prefs().contains("theme"));

        activity.theme.performClick();
        // The theme2 button stores index 1 and the preview shows theme1, the same mapping as in
        // the first test.
        activity.themeDialog.findViewById(R.id.theme2).performClick();
        assertEquals(1, Launch.prefs().getInt("theme", 0));
        assertEquals(R.drawable.theme1, Launch.shownResource(activity.theme));
    }

    @Test
    public void restartRestartsTheServiceWhichThenUsesTheSavedSize() {
        MainActivity activity = Launch.launch();
        // Clearing the queued intents leaves only those the restart itself produces.
        shadowOf(app).clearStartedServices();
        activity.size.setSelection(0);
        idle();
        activity.restartButton.performClick();
        idle();

        // The restart is seen through the stop intent it leaves for MainService.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Color.WHITE, activity.restartButton.getCurrentTextColor());
        // startService picks up the start intent the restart queued; a panel 300 dp high shows the
        // new service read the saved mini size.
        MainService service = Launch.startService().get();
        assertEquals(service.dpToPX(300), service.calcHeight);
    }

    @Test
    public void testStartsTheServiceAndReloadsTheSavedSettings() {
        MainActivity activity = Launch.launch();
        shadowOf(app).clearStartedServices();
        // Written straight to the file behind the activity, so the slider shows 20 only if the
        // test button reloads the settings.
        Launch.prefs().edit().putFloat("alpha", 0.2f).commit();
        activity.testButton.performClick();

        assertNotNull(shadowOf(app).getNextStartedService());
        assertEquals(20, activity.alpha.getProgress());
    }

    @Test
    public void menuOpensAboutAndTheDevelopersPageAndCloseEndsTheApp() {
        MainActivity activity = Launch.launch();
        choose(activity, R.id.about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        // About is built from the intent the menu started, and its version text comes from the
        // versionName of the package under test.
        About screen = Robolectric.buildActivity(About.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) screen.findViewById(R.id.version)).getText().toString());

        choose(activity, R.id.more);
        // Only the developer page path is checked, not the scheme or the id.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("/store/apps/developer?id="));

        // Close ends the process with System.exit. This manager turns that call into a
        // SecurityException carrying the status, so the test JVM survives and the status can be
        // checked. checkPermission is left empty so that installing and removing the manager
        // itself is allowed.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        String exited = null;
        System.setSecurityManager(noExit);
        try {
            choose(activity, R.id.close);
        } catch (SecurityException e) {
            exited = e.getMessage();
        } finally {
            // Removed in finally so that later tests run without the manager even if close never
            // calls exit.
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exited);
        // The stop intent and the finishing state were recorded before exit, because the exception
        // cut the menu handler short at that call.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        MainActivity activity = Launch.launch();
        choose(activity, R.id.rate);
        // No activity is registered for the market link, yet it is recorded as started, because
        // Robolectric does not check that an activity resolves unless told to.
        assertEquals("market://details?id=app.zenrilin.floatingcalculator",
                shadowOf(activity).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=app.zenrilin.floatingcalculator"));
        // Registering a handler only for the web address and turning activity checks on makes the
        // market intent fail to resolve, which sends the activity to its web fallback.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        shadowOf(app).checkActivities(true);
        choose(activity, R.id.rate);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
