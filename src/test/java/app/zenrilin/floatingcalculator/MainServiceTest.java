/*
 * Robolectric tests of the floating calculator service. Each test launches the activity, starts
 * MainService from the intent that launch queued, and works the windows the service adds (the
 * floating icon, the trash target and the calculator panel) through taps, drags and key clicks.
 * Results are read back as display text, so the checks cover both the arithmetic and how numbers
 * are formatted. The calculator keeps its operands and pending operator in static fields, so a
 * reset before each test clears them by reflection.
 */
package app.zenrilin.floatingcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainService service;

    /** The calculator's static state outlives a test in Robolectric's sandbox: start it afresh. */
    @Before
    public void resetCalculator() throws Exception {
        // pendingOp goes back to null and both operands to 0.0; if a field is renamed in
        // MainService, getDeclaredField throws and every test here fails.
        for (String name : new String[]{"operand1", "operand2", "pendingOp"}) {
            Field field = MainService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("pendingOp") ? null : (Object) 0.0);
        }
    }

    private void start() {
        Launch.launch();
        service = Launch.startService().get();
    }

    /** The window of the given size (the icon is larger than the trash target). */
    private ImageView window(int size) {
        // The icon and the trash target are both ImageViews, so width tells them apart; null means
        // no window of that width is on screen, which tests use to see that the icon is gone.
        for (View view : Launch.windows())
            if (view instanceof ImageView && view.getLayoutParams().width == size) return (ImageView) view;
        return null;
    }

    private ImageView icon() {
        return window(service.iconSize);
    }

    private static WindowManager.LayoutParams params(View view) {
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private static void touch(View view, int action, int x, int y) {
        // Down time and event time are both 0 and meta state is 0, so every event carries the same
        // timestamp.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
    }

    private void press(int... keys) {
        for (int key : keys) service.calc.findViewById(key).performClick();
    }

    private String display() {
        return ((TextView) service.calc.findViewById(R.id.display)).getText().toString();
    }

    /** Clears the display, types the number, presses the keys and reads the display. */
    private String enter(String number, int... keys) {
        // A long click on delete-last clears the whole display, so each entry starts from empty.
        service.calc.findViewById(R.id.deletelast).performLongClick();
        int[] digits = {R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9};
        // '.' presses the point key and a digit presses digits[c - '0'], so "07" presses n0 then
        // n7; any other character indexes outside the array and throws.
        for (char c : number.toCharArray()) press(c == '.' ? R.id.point : digits[c - '0']);
        press(keys);
        return display();
    }

    @Test
    public void startShowsTheSavedIconAndOpacityAndBuildsTheSavedCalculator() {
        // Icon 4 shows icon5, theme 1 colours the background and operator keys with the lite
        // colours, and mini makes the panel 300 dp high.
        Launch.prefs().edit().putInt("icon", 4).putFloat("alpha", 0.5f).putInt("theme", 1).putString("size", "mini").commit();
        start();
        assertEquals(R.mipmap.icon5, Launch.shownResource(icon()));
        assertEquals(0.5f, params(icon()).alpha, 0);
        assertEquals(service.dpToPX(300), service.calcHeight);
        assertEquals(app.getColor(R.color.bglite), ((ColorDrawable) service.calc.findViewById(R.id.nbg).getBackground()).getColor());
        assertEquals(app.getColor(R.color.signlite), ((ColorDrawable) service.calc.findViewById(R.id.add).getBackground()).getColor());
    }

    @Test
    public void tapOpensTheCalculatorMinimizeGoesBackAndCloseStops() {
        start();
        ImageView icon = icon();
        tap(icon);
        // A tap swaps the icon window for the calculator window; minimize swaps them back, and
        // close stops the service and removes the panel.
        assertTrue(Launch.windows().contains(service.calc));
        assertFalse(Launch.windows().contains(icon));

        press(R.id.minimize);
        assertFalse(Launch.windows().contains(service.calc));
        assertTrue(Launch.windows().contains(icon));

        tap(icon);
        press(R.id.close);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(Launch.windows().contains(service.calc));
    }

    @Test
    public void draggedIconStaysOnScreenAndDroppedOnTheTrashStopsTheService() {
        start();
        ImageView icon = icon();
        Point screen = MainService.screenSize;
        touch(icon, MotionEvent.ACTION_DOWN, 0, 0);
        // A drag far off the screen is clamped: x and y end at half the screen size minus half the
        // icon size, so the icon stays on screen.
        touch(icon, MotionEvent.ACTION_MOVE, 5000, 5000);
        touch(icon, MotionEvent.ACTION_UP, 5000, 5000);
        assertEquals(screen.x / 2 - service.iconSize / 2, params(icon).x);
        assertEquals(screen.y / 2 - service.iconSize / 2, params(icon).y);

        touch(icon, MotionEvent.ACTION_DOWN, 0, 0);
        // The trash target is 64 dp wide, which tells it from the larger icon.
        ImageView trash = window(service.dpToPX(64));
        // Moving by the difference between the two windows' positions puts the icon on the trash;
        // the checks follow the second of two identical moves, after which the icon shows
        // red_squar and the trash shows trash2.
        int dx = params(trash).x - params(icon).x, dy = params(trash).y - params(icon).y;
        touch(icon, MotionEvent.ACTION_MOVE, dx, dy);
        touch(icon, MotionEvent.ACTION_MOVE, dx, dy);
        assertEquals(R.drawable.red_squar, Launch.shownResource(icon));
        assertEquals(R.drawable.trash2, Launch.shownResource(trash));
        // Releasing over the trash stops the service and removes the icon window.
        touch(icon, MotionEvent.ACTION_UP, dx, dy);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(icon());
    }

    @Test
    public void calculatorDraggedByItsBarMovesAndStaysOnScreen() {
        Launch.prefs().edit().putString("size", "mini").commit();
        start();
        tap(icon());
        View bar = service.calc.findViewById(R.id.bar);
        int x = params(service.calc).x;
        touch(bar, MotionEvent.ACTION_DOWN, 0, 0);
        // A 3 px move shifts the panel by 3 px, so it follows the bar one to one; after an
        // off-screen drag it rests at minus half the screen plus its own width, and the same for
        // height.
        touch(bar, MotionEvent.ACTION_MOVE, 3, 0);
        assertEquals(x + 3, params(service.calc).x);
        touch(bar, MotionEvent.ACTION_MOVE, -5000, -5000);
        touch(bar, MotionEvent.ACTION_UP, -5000, -5000);
        assertEquals(-MainService.screenSize.x / 2 + service.calcWidth, params(service.calc).x);
        assertEquals(-MainService.screenSize.y / 2 + service.calcHeight, params(service.calc).y);
    }

    @Test
    public void entryTakesOnePointDropsALeadingZeroDeletesAndCopies() {
        start();
        // A point on an empty display gives "0.", a second point after "." is ignored so the
        // result is 0.5, and the leading zero of "07" is dropped.
        assertEquals("0.", enter("", R.id.point));
        assertEquals("0.5", enter(".", R.id.point, R.id.n5));
        assertEquals("7", enter("07"));

        // Deleting the only digit empties the display and shows the long-click hint, while
        // deleting from "78" leaves "7" and shows no toast.
        press(R.id.deletelast);
        assertEquals("", display());
        assertEquals("Long click to clear all", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertEquals("7", enter("78", R.id.deletelast));
        assertEquals(0, ShadowToast.shownToastCount());

        // Clear copies the shown "7" to the clipboard, where the test reads it back.
        press(R.id.clear);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void operatorsChainFromTheFirstSumAndRepeatedEqualsReappliesTheLastOperand() {
        start();
        // Evaluation runs left to right with no precedence: 2 + 3 + shows 5, then + 4 = gives 9,
        // and a repeated equals adds the last operand 4 again for 13. Likewise 2 pow 3 × 2 = is
        // 16, and 9 − 3 ÷ 4 = is 1.5, with a repeat giving 0.375.
        assertEquals("9", enter("2", R.id.add, R.id.n3, R.id.add, R.id.n4, R.id.equal));
        press(R.id.equal);
        assertEquals("13", display());
        assertEquals("16", enter("2", R.id.pow, R.id.n3, R.id.multiply, R.id.n2, R.id.equal));
        assertEquals("1.5", enter("9", R.id.sub, R.id.n3, R.id.devide, R.id.n4, R.id.equal));
        press(R.id.equal);
        assertEquals("0.375", display());
        // Whole results lose their ".0", but 10 to the 20th keeps Double.toString's exponent form,
        // 1.0E20.
        assertEquals("1.0E20", enter("10", R.id.pow, R.id.n2, R.id.n0, R.id.equal));
    }

    @Test
    public void divisionByZeroShowsImpossibleAndThePreviousResult() {
        start();
        assertEquals("12", enter("6", R.id.multiply, R.id.n2, R.id.equal));
        // 5 ÷ 0 is refused with a toast starting "impossible", and the display goes back to the
        // last result, 12.
        assertEquals("12", enter("5", R.id.devide, R.id.n0, R.id.equal));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("impossible"));
    }

    @Test
    public void functionsWorkInDegrees() {
        start();
        // The square root of 9 then ± gives -3, and in degrees sin 360 shows exactly 0 and cos 180
        // exactly -1, while tan 45 is only checked to within 1e-12.
        assertEquals("-3", enter("9", R.id.sqrt, R.id.pm));
        assertEquals("0.25", enter("4", R.id.invers));
        assertEquals("0", enter("360", R.id.sin));
        assertEquals("-1", enter("180", R.id.cos));
        assertEquals(1, Double.parseDouble(enter("45", R.id.tan)), 1e-12);
        assertEquals("2", enter("100", R.id.log));
        assertEquals("1", enter("2.718281828459045", R.id.ln));
        // Factorial also takes non-integers: 0.5! equals sqrt(pi)/2, and 25! is checked to within
        // 1e12 of 1.55e25.
        assertEquals("120", enter("5", R.id.fact));
        assertEquals(1.5511210043330986e25, Double.parseDouble(enter("25", R.id.fact)), 1e12);
        assertEquals(Math.sqrt(Math.PI) / 2, Double.parseDouble(enter("0.5", R.id.fact)), 1e-12);
    }

    @Test
    public void refusedInputsShowAToastAndNaNShowsZero() {
        start();
        // tan 90 and log 0 are refused with these toasts; ± then sqrt of 4 takes the root of -4,
        // which is NaN, and the display shows 0.
        enter("90", R.id.tan);
        assertEquals("tan(90.0) is invalid", ShadowToast.getTextOfLatestToast());
        enter("0", R.id.log);
        assertEquals("impossible :range exception", ShadowToast.getTextOfLatestToast());
        assertEquals("0", enter("4", R.id.pm, R.id.sqrt));
    }

    @Test
    public void resizeSwitchesTheSizeAndLongPressOpensTheSettings() {
        start();
        tap(icon());
        // From the default normal size, resize switches to mini, saves it and rebuilds the panel
        // 300 dp high, still on screen; a long press on resize opens the settings activity.
        press(R.id.resize);
        assertEquals("mini", Launch.prefs().getString("size", null));
        assertEquals(service.dpToPX(300), service.calcHeight);
        assertTrue(Launch.windows().contains(service.calc));

        service.calc.findViewById(R.id.resize).performLongClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keysVibrateOnlyWhenVibrationIsOn() {
        start();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        press(R.id.n1);
        // The vibration length stays 0 while vibration is off; a second start after the flag is
        // saved builds a new service that reads it and vibrates 200 ms per key.
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        Launch.prefs().edit().putBoolean("vibration", true).commit();
        start();
        press(R.id.n1);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }
}
