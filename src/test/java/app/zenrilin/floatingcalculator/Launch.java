/*
 * Test helpers that drive the app the way Android would. launch builds MainActivity and drains the
 * main looper. startService then takes the service intent that launch left queued and runs
 * MainService through create and a start command. windows, prefs and shownResource read back what
 * the service put on screen and what was saved. Callers must call launch before startService,
 * because only the activity queues that intent. The start test prints what is running and asserts
 * nothing.
 */
package app.zenrilin.floatingcalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * The app's start on its host, Robolectric: does what Android does when the app is launched,
 * and no more. Run it with {@code mvn test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Launches MainActivity through its lifecycle and runs the main looper past its delayed tasks. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One second of simulated time is all that is run, so a task the activity posts with a
        // longer delay would still be pending when callers check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    /** Creates and starts MainService from the intent that MainActivity started, as Android does. */
    static ServiceController<MainService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService takes the intent off the queue, so calling startService twice
        // after one launch finds no intent the second time.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, intent);
        // startCommand(0, 1) passes no flags and start id 1, as on a first start.
        service.create().startCommand(0, 1);
        return service;
    }

    /** The windows that MainService has added. */
    static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.WINDOW_SERVICE);
        // The cast is needed because getViews is declared on the implementation's shadow; the list
        // holds the views added and not yet removed.
        return ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews();
    }

    /** The settings file that both MainActivity and MainService use. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainService.settings, Context.MODE_PRIVATE);
    }

    /** The resource that the image shown by the view was made from. */
    static int shownResource(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void start() {
        MainActivity activity = launch();
        startService();
        List<View> windows = windows();
        System.out.println("Started " + activity.getTitle() + ": " + activity.getComponentName().getShortClassName()
                + " is showing, and MainService has " + windows.size() + " window(s) on screen: " + windows);
    }
}
