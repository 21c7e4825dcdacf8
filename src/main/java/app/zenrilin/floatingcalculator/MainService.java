/*
 * Runs a floating calculator as a started service that draws straight onto the screen through the
 * window manager. It shows a draggable icon and a calculator card, with only one of the two
 * attached at a time, plus a trash target while the icon is dragged. onCreate reads the system
 * services and screen size, then init builds the windows, theme and touch handlers and attaches
 * the icon. toggle swaps icon and card, and close or dropping the icon on the trash removes both
 * and stops the service. Keys drive shared fields: click edits the display, clickSign chains
 * binary operators, calculate applies one-argument functions, and all results go through res to
 * showRes.
 */
package app.zenrilin.floatingcalculator;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Most window and calculator state is static, so it is shared by every instance of the service and
 * still holds the values from the last run when a new instance starts.
 */
public class MainService extends Service {

    /**
     * Screen size in pixels, filled in onCreate and refreshed on every touch down so that drag
     * limits follow rotation.
     */
    static Point screenSize;

    //  calculator related :

    double res;
    /**
     * Card size in pixels, set by initCalc and used as the margin when placing and clamping the
     * card. calcWidth is assigned only for the mini layout or a wide screen; otherwise it keeps
     * its earlier value, which starts at 0.
     */
    int calcHeight;
    int calcWidth;
    /**
     * Radius in pixels within which the dragged icon counts as touching the trash, 80 dp converted
     * by dpToPX.
     */
    int snapDistance;
    /**
     * Layout parameters for the trash, the card and the icon, in that order. Their x and y are
     * offsets from the screen centre, and the touch handlers change them in place.
     */
    private static WindowManager.LayoutParams deleteParams;
    private static WindowManager.LayoutParams params;
    private static WindowManager.LayoutParams calcIconParams;

    private EditText display;
    private ImageView trash;

    private LinearLayout calcBar;
    private TextView minimize;
    private TextView close;
    CardView calc;
    private ImageView calcicon;
    /**
     * Copy of the display text that each handler reads at its start.
     */
    String displayText;
    /**
     * Side of the square icon window in pixels. The icon drag handler halves it for a moment while
     * it clamps and then doubles it again.
     */
    int iconSize;
    /**
     * True while the card is attached instead of the icon; toggle flips it and updatePosition uses
     * it to choose which window to move.
     */
    static boolean calcOpen;
    /**
     * Constant factor applied by stirf to its result.
     */
    private static final double SQTPI = 2.5066282746310007;

    private static WindowManager windowManager;
    static Vibrator vibrator;

    /**
     * Loaded from the "vibration" preference in init; vibrate does nothing while it is false.
     */
    static boolean vibration;

    /**
     * operand1 holds the number just parsed from the display; operand2 holds the running left-hand
     * value of an operator chain.
     */
    private static double operand1, operand2;

    /**
     * Label of the last binary operator pressed, one of "+", "-", "x", "/" or "^". It stays null
     * until the first operator press.
     */
    private static String pendingOp;

    /**
     * Idle and pressed colours of the number and sign keys, set by applyTheme and used by the
     * press animations.
     */
    static int clickNumberColor;
    static int numberColor;
    static int clickSignColor;
    static int signColor;

    ClipboardManager clipboardManager;

    boolean remove = false;

    /**
     * Name of the preferences file holding size, alpha, icon, vibration and theme.
     */
    public static String settings = "settings";

    SharedPreferences prefs ;

    /**
     * Icon choices indexed by the "icon" preference, so that preference must stay between 0 and 5.
     */
    public static int[] icons = {
            R.mipmap.icon,
            R.mipmap.icon2,
            R.mipmap.icon3,
            R.mipmap.icon4,
            R.mipmap.icon5,
            R.mipmap.icon6
    };

    /**
     * The steps run in this order because init positions every window from screenSize and uses the
     * window manager and prefs fetched just before it.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        calcOpen = false;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        prefs = getSharedPreferences(settings, MODE_PRIVATE);

        screenSize = new Point();

        windowManager.getDefaultDisplay().getSize(screenSize);
        snapDistance = dpToPX(80);

        // Builds and attaches the icon; the card stays detached until toggle.
        init();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service on its own after killing it; it restarts only
        // on a new start request.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only as a started service.
        return null;
    }

    /**
     * Flips the "size" preference between "mini" and "normal" and rebuilds everything. init
     * attaches the icon and sets calcOpen to false, and toggle then swaps the icon for the card,
     * so the resized calculator is what appears.
     */
    public void resize() {

        // Only one of the two views is attached at any time, so one of these removals throws. The
        // catch lets that happen without stopping the rebuild.
        try {
            windowManager.removeView(calc);
            windowManager.removeView(calcicon);
        } catch (Exception ignored) {
        }

        // With calc set to null, initCalc inflates the new layout with no root and gets back a
        // fresh card instead of adding to the old one.
        calc = null;
        params = null;


        if ("mini".equals(prefs.getString("size", "normal"))) {
            prefs.edit().putString("size", "normal").apply();
        } else {
            prefs.edit().putString("size", "mini").apply();
        }

        init();
        toggle();
    }

    /**
     * initCalc must run first, because applyTheme and clickEvents use calcBar, close, minimize and
     * display from the inflated card. calcicon and trash must also exist before clickEvents
     * attaches the icon's touch listener.
     */
    public void init() {

        // TYPE_TOAST overlay windows with FLAG_NOT_FOCUSABLE never take key focus, so typing goes
        // only through the on-screen keys.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        initCalc();

        calcicon = new ImageView(getApplicationContext());

        trash = new ImageView(getApplicationContext());
        trash.setImageResource(R.drawable.trash);

        deleteParams = new WindowManager.LayoutParams(
                dpToPX(64),
                dpToPX(64),
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        iconSize = dpToPX(128);

        calcIconParams = new WindowManager.LayoutParams(
                iconSize, iconSize,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // The card and the icon share one opacity from the "alpha" preference, default 1.
        calcIconParams.alpha = params.alpha = prefs.getFloat("alpha", 1);
        int iconIndex = prefs.getInt("icon", 0);
        calcicon.setImageResource(icons[iconIndex]);

        vibration = prefs.getBoolean("vibration", false);

        applyTheme(prefs.getInt("theme", 0));

        clickEvents();

        // The trash sits at the horizontal centre, 64 dp below the top. For example, a height of
        // 1920 with 64 dp converted to 128 px gives y = -960 + 128 = -832.
        deleteParams.x = 0;
        deleteParams.y = -screenSize.y / 2 + dpToPX(64);

        // Places the card's centre calcWidth from the left edge and calcHeight from the top. For
        // example, with a mini card at 400 by 600 px on a 1080 by 1920 screen, x = -140 and y =
        // -360.
        params.x = -screenSize.x / 2 + calcWidth;
        params.y = -screenSize.y / 2 + (calcHeight);

        // Puts the icon's centre half its size in from the top-left corner, so the whole icon is
        // visible. With iconSize 256 on a 1080-wide screen, x = -540 + 128 = -412.
        calcIconParams.x = -screenSize.x / 2 + iconSize / 2;
        calcIconParams.y = -screenSize.y / 2 + iconSize / 2;

        windowManager.addView(calcicon, calcIconParams);

        calcOpen = false;

        // Restores the normal icon image and opacity. The trash update inside it throws while the
        // trash is not attached, and that exception is caught there.
        collide(false);
    }

    /**
     * Scales by density bucket rather than the exact density: at 480 dpi or more it doubles, at
     * 320 or more it multiplies by 1.5, and at 160 or less it multiplies by 0.6. Any other
     * density, such as 240, returns dp unchanged. The int cast truncates, so 80 at 120 dpi gives
     * 48.
     */
    public int dpToPX(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int density = displayMetrics.densityDpi;
        if (density >= DisplayMetrics.DENSITY_XXHIGH) {
            dp = (int) (dp * 2F);
        } else if (density >= DisplayMetrics.DENSITY_XHIGH) {
            dp = (int) (dp * 1.5F);
        } else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            dp = (int) (dp * 0.6F);
        }
        return dp;
    }

    public void initCalc() {

        // The "size" preference picks the layout. The mini layout always sets both dimensions,
        // while the normal one sets the width only on screens wider than 865 dp as converted here.
        if ("mini".equals(prefs.getString("size", "normal"))) {
            calc = (CardView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.calculator2, calc);
            calcWidth = dpToPX(200);
            calcHeight = dpToPX(300);
        } else {
            calc = (CardView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.calculator, calc);
            if (screenSize.x > dpToPX(865)) {
                calcWidth = dpToPX(280);
            }
            calcHeight = dpToPX(450);
        }

        // The clear and delete keys are in this list too. click tells all these keys apart by
        // their text, not by their id.
        int[] numberIds = {
                R.id.n1,
                R.id.n2,
                R.id.n3,
                R.id.n4,
                R.id.n5,
                R.id.n6,
                R.id.n7,
                R.id.n8,
                R.id.n9,
                R.id.point,
                R.id.n0,
                R.id.clear,
                R.id.deletelast};

        // A long press on delete resets the operands, the display and both chain flags. pendingOp
        // keeps its value.
        calc.findViewById(R.id.deletelast).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                lastOperand = operand1 = operand2 = 0;
                display.setText("");
                operatorStarted = newEntry = false;
                return true;
            }
        });

        // Typefaces load from the app's assets: h.otf for the digits, minimize and resize, and
        // rt.ttf for clear, close and the operator keys.
        Typeface myfont = Typeface.createFromAsset(getAssets(), "h.otf");
        Typeface rt = Typeface.createFromAsset(getAssets(), "rt.ttf");

        for (int i = 0; i < numberIds.length; i++) {
            TextView num = calc.findViewById(numberIds[i]);
            num.setTypeface(myfont);
            calc.findViewById(numberIds[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click((TextView) v);
                }
            });
        }

        TextView clear = calc.findViewById(R.id.clear);
        clear.setTypeface(rt);

        Typeface alarmclock = Typeface.createFromAsset(getAssets(), "alarmclock.ttf");

        calcBar = calc.findViewById(R.id.bar);
        close = calc.findViewById(R.id.close);
        minimize = calc.findViewById(R.id.minimize);
        minimize.setTypeface(myfont);

        display = calc.findViewById(R.id.display);
        display.setTypeface(alarmclock);
        display.setCursorVisible(false);

        close.setTypeface(rt);

        // Operator keys go to clickSign. Any exception there, such as the ArithmeticException
        // BigDecimal throws when dividing by zero, shows a toast and re-shows the current res.
        int[] signIds = {
                R.id.add,
                R.id.sub,
                R.id.devide,
                R.id.multiply,
                R.id.pow,
                R.id.equal
        };
        for (int i = 0; i < signIds.length; i++) {
            TextView button = calc.findViewById(signIds[i]);
            button.setTypeface(rt);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        clickSign((TextView) v);
                    } catch (Exception e) {
                        toast("impossible: "+e.getMessage(), Toast.LENGTH_SHORT);
                        showRes();
                    }
                }
            });
        }
        // Function keys flash for 200 ms and pass their own text to calculate. That text has to
        // match one of calculate's case labels, or calculate just re-shows the parsed number.
        int[] functionIds = {
                R.id.pm,
                R.id.sqrt,
                R.id.invers,
                R.id.cos,
                R.id.sin,
                R.id.tan,
                R.id.ln,
                R.id.log,
                R.id.fact
        };

        for (int i = 0; i < functionIds.length; i++) {
            TextView button = calc.findViewById(functionIds[i]);
            button.setTypeface(rt);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Handler handler = new Handler();
                    v.setBackgroundColor(clickSignColor);
                    handler.postDelayed(new Runnable() { public void run() { v.setBackgroundColor(signColor); } }, 200);
                    try {
                        calculate(((TextView) v).getText().toString());
                    } catch (Exception e) {
                        toast("impossible :" + e.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
            });
        }

        // This listener replaces the one the loop above set on the same key, so the ± key negates
        // the display in place and never calls calculate or touches the operands.
        TextView pm = calc.findViewById(R.id.pm);
        pm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                vibrate();
                Handler handler = new Handler();
                v.setBackgroundColor(clickSignColor);
                handler.postDelayed(new Runnable() { public void run() { v.setBackgroundColor(signColor); } }, 200);
                displayText = display.getText().toString();
                // An empty display is left as it is, and text that does not parse as a number only
                // shows the error toast.
                if(display != null && ! "".equals(displayText)) {
                    try {
                        double res = Double.parseDouble(displayText);
                        res *= -1;
                        String text;
                        // Whole results within the long range drop the fraction: -5.0 is shown as "-5".
                        if(res % 1 == 0 && Math.abs(res) < Long.MAX_VALUE)
                            text = "" + (long) res;
                        else
                            text = "" + res;
                        display.setText(text);
                    } catch (Exception e) {
                        e.printStackTrace();
                        toast("Error: Invalid number format.", Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        // If resize fails, the service stops and asks to be started again, which rebuilds every
        // window from scratch.
        TextView resize = calc.findViewById(R.id.resize);
        resize.setTypeface(myfont);
        resize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    resize();
                } catch (Exception e) {
                    toast("Something went wrong!", Toast.LENGTH_SHORT);
                    stopSelf();
                    startService(new Intent(getApplicationContext(), MainService.class));
                }
            }
        });

        // A long press opens MainActivity. FLAG_ACTIVITY_NEW_TASK is required when a service
        // starts an activity.
        resize.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Only themes 0 and 1 recolour anything. Any other value leaves the layout's own colours in
     * place and leaves the static key colours at their earlier values.
     */
    public void applyTheme(int theme) {

        // Each id here is cast to TextView, the display included since EditText is a TextView
        // subclass, so every listed view must be a TextView in both layouts.
        int[] noDrawables = {
                R.id.n0,
                R.id.point,
                R.id.n1,
                R.id.n2,
                R.id.n3,
                R.id.n4,
                R.id.n5,
                R.id.n6,
                R.id.n7,
                R.id.n8,
                R.id.n9,
                R.id.clear,
                R.id.deletelast,
                R.id.display,
                R.id.minimize,
                R.id.close,
                R.id.resize
        };

        int[] signIds = {
                R.id.pm,
                R.id.add,
                R.id.sub,
                R.id.devide,
                R.id.multiply,
                R.id.equal,
                R.id.pow,
                R.id.sqrt,
                R.id.fact,
                R.id.invers,
                R.id.cos,
                R.id.sin,
                R.id.tan,
                R.id.ln,
                R.id.log
        };

        TextView txt;

        // Both themes fill the same fields and differ only in colour: theme 0 uses white text and
        // theme 1 uses black text.
        if (theme == 0 || theme == 1) {

            int textColor;
            int bgn, bgs;

            if (theme == 0) {
                bgn = getResources().getColor(R.color.bgn);
                bgs = getResources().getColor(R.color.bgs);
                numberColor = getResources().getColor(R.color.numbers);
                signColor = getResources().getColor(R.color.sign);
                textColor = Color.WHITE;
                clickNumberColor = Color.DKGRAY;
                clickSignColor = Color.CYAN;
            } else {
                bgs = getResources().getColor(R.color.bgnlite);
                bgn = getResources().getColor(R.color.bglite);
                numberColor = getResources().getColor(R.color.numberslite);
                signColor = getResources().getColor(R.color.signlite);
                clickNumberColor = Color.LTGRAY;
                clickSignColor = Color.GRAY;
                textColor = Color.BLACK;
            }

            calcBar.setBackgroundColor(bgn);
            calc.findViewById(R.id.nbg).setBackgroundColor(bgn);
            calc.findViewById(R.id.sbg).setBackgroundColor(bgs);

            for (int id : noDrawables) {
                txt = calc.findViewById(id);
                txt.setBackgroundColor(numberColor);
                txt.setTextColor(textColor);
            }

            for (int id : signIds) {
                txt = calc.findViewById(id);
                txt.setBackgroundColor(signColor);
                txt.setTextColor(textColor);
            }
        }
    }

    /**
     * close stops the service, minimize swaps the card for the icon, dragging the bar moves the
     * card, and dragging the icon moves it or deletes it.
     */
    public void clickEvents() {
        close.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                remove();
            }
        });

        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });

        // The drag is absolute: each move sets the position to the position at touch down plus the
        // finger's total raw offset. This avoids adding up small rounding errors between events.
        calcBar.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            float xx;
            float yy;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        xx = initialX;
                        yy = initialY;

                        // Refreshes the screen size so that the clamp on release uses the current
                        // orientation.
                        windowManager.getDefaultDisplay().getSize(screenSize);

                        return true;
                    case MotionEvent.ACTION_UP:

                        // Positions are offsets from the screen centre, so the calculator is kept
                        // between -width/2 + calcWidth and width/2 - calcWidth. xx and yy hold the
                        // position from the down event or the last move event.
                        if (xx < -screenSize.x / 2 + calcWidth)
                            xx = -screenSize.x / 2 + calcWidth;
                        if (xx > screenSize.x / 2 - calcWidth)
                            xx = screenSize.x / 2 - calcWidth;
                        if (yy < -screenSize.y / 2 + calcHeight)
                            yy = -screenSize.y / 2 + calcHeight;
                        if (yy > screenSize.y / 2 - calcHeight)
                            yy = screenSize.y / 2 - calcHeight;

                        // The card can move off-screen during a drag; only the release pulls it
                        // back within bounds.
                        updatePosition((int) xx, (int) yy);

                        return true;

                    case MotionEvent.ACTION_MOVE:
                        xx = initialX + (int) (event.getRawX() - initialTouchX);
                        yy = initialY + (int) (event.getRawY() - initialTouchY);
                        updatePosition((int) xx, (int) yy);

                        return true;
                }
                return false;
            }
        });

        // Touch down shows the trash, and release hides it. A release with no movement is a tap
        // that opens the card. Otherwise, a release near the trash removes everything, and any
        // other release clamps the icon on screen.
        calcicon.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            boolean collided = false;
            float xx;
            float yy;

            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        initialX = calcIconParams.x;
                        initialY = calcIconParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        windowManager.getDefaultDisplay().getSize(screenSize);

                        try {
                            // The add is wrapped because the trash may still be attached from an
                            // earlier touch, and adding it again would throw.
                            windowManager.addView(trash, deleteParams);
                        } catch (Exception ignored) {
                        }

                        return true;

                    case MotionEvent.ACTION_UP:
                        try {
                            windowManager.removeView(trash);
                        } catch (Exception ignored) {
                        }

                        // The release counts as a tap only when the raw coordinates match the
                        // touch down exactly, so any move of even a fraction of a pixel counts as
                        // a drag.
                        if (event.getRawX() - initialTouchX == 0 && event.getRawY() - initialTouchY == 0) {
                            toggle();
                        } else {
                            if (collide()) { // remove icon
                                remove();
                            } else {

                                // Halving the size lets the same clamp keep the icon's centre half
                                // an icon from each edge. For example, 256 becomes 128, so on a
                                // 1080-wide screen xx stays between -412 and 412.
                                iconSize /= 2;

                                if (xx < -screenSize.x / 2 + iconSize)
                                    xx = -screenSize.x / 2 + iconSize;
                                if (xx > screenSize.x / 2 - iconSize)
                                    xx = screenSize.x / 2 - iconSize;
                                if (yy < -screenSize.y / 2 + iconSize)
                                    yy = -screenSize.y / 2 + iconSize;
                                if (yy > screenSize.y / 2 - iconSize)
                                    yy = screenSize.y / 2 - iconSize;

                                iconSize *= 2;

                                updatePosition((int) xx, (int) yy);
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // collided makes collide(false) run once when the icon leaves the trash
                        // area instead of on every move. collide(true) still runs on each move
                        // while the icon is inside that area.
                        if (collide()) { // lower opacity , red sign and when let up remove icon

                            collide(true);
                            collided = true;
                        } else if (collided) {

                            collide(false);
                            collided = false;
                        }
                        xx = initialX + (int) (event.getRawX() - initialTouchX);
                        yy = initialY + (int) (event.getRawY() - initialTouchY);
                        updatePosition((int) xx, (int) yy);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Compares the straight-line distance between the centre offsets of the icon and the trash
     * with snapDistance. For example, an icon at (0, -780) and the trash at (0, -832) are 52 px
     * apart, which is under 160 px when 80 dp converts to 160.
     */
    public boolean collide() {
        int x1 = calcIconParams.x;
        int y1 = calcIconParams.y;
        int x2 = deleteParams.x;
        int y2 = deleteParams.y;
        double d = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
        return d < snapDistance;
    }

    /**
     * Moves whichever window is attached, so calcOpen must match the view that is really showing.
     * Otherwise updateViewLayout is called on a detached view and throws.
     */
    public void updatePosition(int x, int y) {
        if (calcOpen) {
            params.y = y;
            params.x = x;
            windowManager.updateViewLayout(calc, params);
        } else {
            calcIconParams.y = y;
            calcIconParams.x = x;
            windowManager.updateViewLayout(calcicon, calcIconParams);
        }
    }

    public int getIcon() {
        return icons[prefs.getInt("icon", 0)];
    }

    /**
     * While the icon overlaps the trash, it shows at half the saved opacity (0.8 becomes 0.4) with
     * the red_squar image for icon, icon5 and icon6, or red for the others, and the trash shows
     * trash2. Passing false restores the saved opacity and images.
     */
    public void collide(boolean colliding) {
        if (colliding) {
            calcIconParams.alpha = prefs.getFloat("alpha", 1) / 2;
            trash.setImageResource(R.drawable.trash2);
            if (getIcon() == R.mipmap.icon ||
                    getIcon() == R.mipmap.icon5 ||
                    getIcon() == R.mipmap.icon6) {
                calcicon.setImageResource(R.drawable.red_squar);
            } else {
                calcicon.setImageResource(R.drawable.red);
            }
        } else {
            calcIconParams.alpha = prefs.getFloat("alpha", 1);
            calcicon.setImageResource(getIcon());
            trash.setImageResource(R.drawable.trash);
        }
        // Both updates share one try, so if the icon update fails the trash update is skipped. A
        // detached trash throws, and that exception is ignored.
        try {
            windowManager.updateViewLayout(calcicon, calcIconParams);
            windowManager.updateViewLayout(trash, deleteParams);
        } catch (Exception ignored) {
        }
    }

    /**
     * Swaps the attached view. There is no catch here, so the view that calcOpen says is showing
     * must really be attached. Resetting the collision look first makes the icon come back with
     * its normal image and opacity.
     */
    public void toggle() {
        remove = false;
        collide(false);
        if (calcOpen) {
            windowManager.removeView(calc);
            windowManager.addView(calcicon, calcIconParams);
        } else {
            windowManager.removeView(calcicon);
            windowManager.addView(calc, params);
        }
        calcOpen = !calcOpen;
    }

    /**
     * Each removal is wrapped because only one of the two views is attached. onDestroy calls this
     * again after stopSelf, and then both removals throw and are ignored.
     */
    public void remove() {
        try {
            windowManager.removeView(calc);
        } catch (Exception ignored) {
        }

        try {
            windowManager.removeView(calcicon);
        } catch (Exception ignored) {
        }

        stopSelf();
    }

    @Override
    public void onDestroy() {
        remove();
        super.onDestroy();
    }

    /**
     * The press animation fades the key from the pressed colour to the idle colour over 300 ms.
     * ArgbEvaluator blends each colour channel separately instead of interpolating the packed int.
     */
    public void click(TextView txt) {
        vibrate();
        ObjectAnimator colorFade = ObjectAnimator.ofInt(txt, "backgroundColor", clickNumberColor, numberColor);
        colorFade.setDuration(300);
        colorFade.setEvaluator(new ArgbEvaluator());
        colorFade.start();

        String number = txt.getText().toString();
        displayText = display.getText().toString();

        String temp = displayText + number;
        switch (number) {
            // Only one decimal point is allowed, and a point on an empty display becomes "0.".
            case ".":
                if (!displayText.contains(".")) {
                    if (!displayText.isEmpty()) {
                        display.setText(temp);
                    } else
                        display.setText("0.");
                }
                break;
            // The key labelled "-" works as backspace. The first press ever shows the long-press
            // hint, and the "chint" flag in the separate "mypref" file then stops that hint from
            // showing again.
            case "-":
                SharedPreferences pref = getSharedPreferences("mypref", MODE_PRIVATE);
                boolean chint = pref.getBoolean("chint", false);
                if (!chint)
                    toast("Long click to clear all", Toast.LENGTH_LONG);
                if (displayText.length() > 1) {
                    temp = displayText.substring(0, displayText.length() - 1);
                    display.setText(temp);
                } else {
                    display.setText("");
                }
                pref.edit().putBoolean("chint", true).apply();

                break;
            // The key labelled "c" copies the display text to the clipboard without changing it.
            case "c":
                ClipData cd = ClipData.newPlainText("result", displayText);
                clipboardManager.setPrimaryClip(cd);
                toast("result copied", Toast.LENGTH_SHORT);
                break;
            default:
                // Drops a leading zero unless a point follows it: "0" then "5" gives "5", while
                // "0." then "5" stays "0.5". The length check keeps substring(1,2) in range.
                if (temp.length() > 1 && "0".equals(temp.substring(0,1)) && ! ".".equals(temp.substring(1,2)))
                    temp = temp.substring(1);
                display.setText(temp);
                // Marks that a new number was typed, so the next "=" uses it instead of repeating
                // the last operation.
                newEntry = true;
                break;
        }
    }

    public static void vibrate(){
        if (vibration)
            vibrator.vibrate(200);
    }

    /**
     * operatorStarted is true once a chain has started, so the next operator folds the display
     * into operand2. newEntry is true when a number or operator came after the last "=".
     * lastOperand is the right-hand value that a repeated "=" applies again.
     */
    boolean operatorStarted = false;
    boolean newEntry = false;
    double lastOperand;

    /**
     * Worked trace for 8 - 3 = =. At "-", the display 8 becomes operand2 and pendingOp becomes
     * "-". Typing 3 sets newEntry. At the first "=", res = 8 - 3 = 5 and lastOperand = 3. At the
     * second "=", res = 5 - 3 = 2. The display is cleared before any branch, so whatever shows
     * afterwards comes from showRes.
     */
    public void clickSign(TextView txt) {
        vibrate();

        ObjectAnimator colorFade = ObjectAnimator.ofInt(txt, "backgroundColor", clickSignColor, signColor);
        colorFade.setDuration(300);
        colorFade.setEvaluator(new ArgbEvaluator());
        colorFade.start();

        String number = txt.getText().toString();
        displayText = display.getText().toString();
        display.setText("");

        if(! displayText.isEmpty()) { // +-*/^ , =

            // A trailing point gets a zero, so "5." is read as 5.0.
            if(".".equals(displayText.substring(displayText.length()-1))) {
                displayText += "0";
            }
            if ("=".equals(number)) {
                try {
                    operand1 = Double.parseDouble(displayText);
                } catch (Exception ignored) {
                    operand1 = 0;
                }

                // With a fresh number, operand2 is the left side and operand1 the right.
                // Subtraction and division go through BigDecimal, and division is rounded half-up
                // to 25 decimal places before it becomes a double again.
                if(newEntry) {
                    switch (pendingOp) {   //  a [+ or _ or x or / or ^] [number] =
                        case "+":
                            res = operand1 + operand2;
                            break;
                        case "-":
                            res = BigDecimal.valueOf(operand2).subtract(BigDecimal.valueOf(operand1)).doubleValue();
                            Toast.makeText(getApplicationContext(), BigDecimal.valueOf(operand2)+" - "+BigDecimal.valueOf(operand1)+" = "+res, Toast.LENGTH_LONG).show();
                            break;
                        case "x":
                            res = operand1 * operand2;
                            break;
                        case "/":
                            res = BigDecimal.valueOf(operand2).divide(BigDecimal.valueOf(operand1), 25, RoundingMode.HALF_UP).doubleValue();
                            break;
                        case "^":
                            res = Math.pow(operand2, operand1);
                            break;
                    }
                } else { // "=" again
                    switch (pendingOp) {
                        case "+":
                            res += lastOperand;
                            break;
                        case "-":
                            res = BigDecimal.valueOf(res).subtract(BigDecimal.valueOf(lastOperand)).doubleValue();
                            break;
                        case "x":
                            res *= lastOperand;
                            break;
                        case "/":
                            res = BigDecimal.valueOf(res).divide(BigDecimal.valueOf(lastOperand), 25, RoundingMode.HALF_UP).doubleValue();
                            break;
                        case "^":
                            res = Math.pow(res, lastOperand);
                            break;
                    }
                }
                showRes();
                operatorStarted = false;
                // lastOperand changes only after a fresh entry, so repeated "=" keeps applying the
                // same right-hand value.
                if(newEntry) {
                    lastOperand = operand1;
                }
                newEntry = false;
            } else { // +-*/^
                // The switch uses the previous operator to fold the new number into operand2, and
                // the new operator is stored after the branch. For example, 2 + 3 x 4 = gives 5 at
                // "x" and then 20, evaluated left to right with no precedence.
                newEntry = true;
                try {
                    if (displayText.equals(""))
                        operand1 = 0;
                    else
                        operand1 = Double.parseDouble(displayText);
                } catch (Exception ignored) {
                    operand1 = 0;
                }

                try {
                    switch (pendingOp){
                        case "+":
                            pendingOp = "+";
                            if (! operatorStarted)
                                operand2 = operand1;
                            else
                                operand2 += operand1;
                            operatorStarted = true;
                            break;
                        case "-":
                            pendingOp = "-";
                            if (! operatorStarted)
                                operand2 = operand1;
                            else
                                operand2 = BigDecimal.valueOf(operand2).subtract(BigDecimal.valueOf(operand1)).doubleValue();
                            operatorStarted = true;
                            break;
                        case "x":
                            pendingOp = "x";
                            if (! operatorStarted)
                                operand2 = operand1;
                            else
                                operand2 *= operand1;
                            operatorStarted = true;
                            break;
                        case "/":
                            pendingOp = "/";
                            if (! operatorStarted)
                                operand2 = operand1;
                            else
                                operand2 = BigDecimal.valueOf(operand2).divide(BigDecimal.valueOf(operand1), 25, RoundingMode.HALF_UP).doubleValue();
                            operatorStarted = true;
                            break;
                        case "^":
                            pendingOp = "^";
                            if (! operatorStarted)
                                operand2 = operand1;
                            else
                                operand2 = Math.pow(operand2,operand1);
                            operatorStarted = true;
                            break;
                    }
                } catch (NullPointerException ignored) {
                    operand2 = operand1;
                    operatorStarted = true;
                }
            }
        } else {
            // On an empty display, the running value reappears. Together with the pendingOp update
            // below, this lets a second operator press replace the first: 5 + x shows 5 and
            // continues with "x".
            res = operand2;
            showRes();
        }

        // Only the five binary operators are stored, so "=" never changes the pending operator.
        if("+".equals(number) || "x".equals(number) || "/".equals(number) || "-".equals(number) || "^".equals(number))
            pendingOp = number;

    }

    /**
     * Empty or unparsable display text counts as 0. Angles are in degrees. The result goes to res
     * without touching operand2, and the displayed value becomes the next operand.
     */
    public void calculate(String operation) {
        vibrate();
            try {
                displayText = display.getText().toString();
                if (displayText.equals("")) {
                    operand1 = 0;
                } else {
                    operand1 = Double.parseDouble(displayText);
                }
            } catch (Exception ignored) {
                operand1 = 0;
            }
            switch (operation) {
                case "cos":
                    res = Math.cos(Math.toRadians(operand1));
                    break;
                case "sin":
                    res = Math.sin(Math.toRadians(operand1));
                    break;
                case "tan":
                    if((Math.abs(operand1 / 90) % 2 == 1)) //90d+180d*n with n is any integer yields an undefined value of tan.
                        toast("tan("+operand1+") is invalid", Toast.LENGTH_SHORT);
                    else
                        res = Math.tan(Math.toRadians(operand1));
                    break;
                case "ln":
                    // Math.log returns NaN for a negative input and negative infinity for 0, and
                    // showRes displays both as "0".
                    res = Math.log(operand1);
                    break;
                case "log":
                    // log10 throws for zero or negative input. The function key's listener catches
                    // that and shows a toast, and the display keeps its text.
                    res = log10(operand1);
                    break;
                case "!":
                    res = factorial(operand1);
                    break;
                case "√":
                    res = Math.sqrt(operand1);
                    break;
                case "1/x":
                    // For a zero input only a toast appears and res keeps its previous value.
                    if (operand1 != 0)
                        res = BigDecimal.valueOf(1).divide(BigDecimal.valueOf(operand1), 25, RoundingMode.HALF_UP).doubleValue();
                    else
                        toast("1/" + operand1 + " is invalid", Toast.LENGTH_SHORT);
                    break;
                default:
                    // Any label not handled above just re-shows the number that was parsed from
                    // the display.
                    res = operand1;
                    break;
            }
            // Tiny values of either sign are flushed to zero, so sin(180°), about 1.2e-16, and
            // sin(360°), about -2.4e-16, show as 0.
            if(Math.abs(res) < 1e-15) res = 0.0;
        showRes();
        }

    public void toast(String msg, int length){Toast.makeText(this.getApplicationContext(),  msg, length).show();}

    public void showRes() {
        String text;
        // NaN and infinities display as "0", and operand2 is reset so that a chain continues from
        // zero. Whole values below the long range lose their ".0", so 7.0 shows as "7", while 1e20
        // is above that range and shows as "1.0E20".
        if(Double.isNaN(res) || res == Double.NEGATIVE_INFINITY | res == Double.POSITIVE_INFINITY) {
            text = "0";
            operand2 = 0.0;
        } else if(res % 1 == 0 && Math.abs(res) < Long.MAX_VALUE) {
            text = "" + (long) res;
        } else {
            text = "" + res;
        }
        display.setText(text);
    }


    /**
     * Whole inputs, negatives included, go to fac through an int cast; other inputs give gamma(x +
     * 1). For example, 4 gives 24 and 0.5 gives gamma(1.5), about 0.886. A whole input beyond the
     * int range saturates at Integer.MAX_VALUE in the cast.
     */
    public static double factorial(double x) throws ArithmeticException {

        double absx, d, y;
        absx = Math.abs(x);

        d = Math.floor(absx);
        if (d == absx)
            return (fac((int) x));

        y = 1 + x;
        return gamma(y);
    }

    /**
     * A negative input gives the negated factorial of its absolute value: -3 gives -6. Past 170 the
     * product is infinite, which ends the loop.
     */
    public static double fac(int j) throws ArithmeticException {
        double k;
        int i = j;

        if (j < 0) i = Math.abs(j);

        k = 1;

        while (i > 1 && k != Double.POSITIVE_INFINITY) {

            k *= i;
            i -= 1;
        }
        if (j < 0) k = -k;
        return (k);
    }

    /**
     * For |x| up to 33, uses Γ(x+1) = xΓ(x) to move x into [2, 3), multiplying z when stepping
     * down and dividing when stepping up, and then multiplies z by the ratio of polynomials P and
     * Q in x - 2. Example: for 4.5 the steps down give z = 3.5 × 2.5 = 8.75 with x = 2.5, and the
     * ratio near 1.329 gives about 11.63.
     */
    public static double gamma(double x) throws ArithmeticException {
        double p, q, z;

        final double[] P = {
                0.00016011952247675185,
                0.0011913514700658638,
                0.010421379756176158,
                0.04763678004571372,
                0.20744822764843598,
                0.4942148268014971,
                1.0
        };
        final double[] Q = {
                -2.3158187332412014e-05,
                0.0005396055804933034,
                -0.004456419138517973,
                0.011813978522206043,
                0.035823639860549865,
                -0.23459179571824335,
                0.0714304917030273,
                1.0
        };

        q = Math.abs(x);

        // Above 33 in size, a positive x goes straight to stirf. A negative x combines π, sin(πz)
        // and stirf of |x|, with the sign set by the parity of the whole part. A negative whole x,
        // or any x where that sine is exactly zero, throws.
        if (q > 33.0) {
            if (x < 0.0) {
                p = Math.floor(q);
                if (p == q)
                    throw new ArithmeticException("gamma: overflow");
                int i = (int) p;
                z = q - p;
                if (z > 0.5) {
                    p += 1.0;
                    z = q - p;
                }
                z = q * Math.sin(Math.PI * z);
                if (z == 0.0)
                    throw new ArithmeticException("gamma: overflow");
                z = Math.abs(z);
                z = ((i & 1) == 0 ? -1 : 1) * (Math.PI / (z * stirf(q)));

            } else {
                z = stirf(x);
            }
            return z;
        }

        z = 1;

        while (x >= 3.0) {
            x -= 1.0;
            z *= x;
        }

        while (x < 0.0) {
            if (x == 0.0) {
                throw new ArithmeticException("gamma: singular");
            } else if (x > -1.e-9) {
                // When x is within 1e-9 of zero, a closed-form approximation is returned instead
                // of dividing by the tiny x.
                return (z / ((1.0 + 0.5772156649015329 * x) * x));
            }
            z /= x;
            x += 1.0;
        }

        while (x < 2.0) {
            if (x == 0.0)
                throw new ArithmeticException("gamma: singular");
            else if (x < 1.e-9)
                return (z / ((1.0 + 0.5772156649015329 * x) * x));
            z /= x;
            x += 1.0;
        }

        // At x == 2 the remaining factor Γ(2) is 1, so z is already the answer.
        if ((x == 2.0) || (x == 3.0)) return (z);

        x -= 2.0;
        p = polevl(x, P, 6);
        q = polevl(x, Q, 7);
        return (z * p / q);
    }

    /**
     * Evaluates an asymptotic form for large x: a series in 1/x from STIR via polevl, times
     * x^(x-0.5) divided by e^x, times SQTPI.
     */
    private static double stirf(double x) throws ArithmeticException {

        final double[] STIR = {
                0.0007873113957930937,
                -0.00022954996161337813,
                -0.0026813261780578124,
                0.0034722222160545866,
                0.08333333333334822,
        };
        double MAXSTIR = 143.01608;

        double w = 1.0 / x;
        double y = Math.exp(x);

        w = 1.0 + w * polevl(w, STIR, 4);

        // Above MAXSTIR, x^(x-0.5) is split into two equal halves v, with e^x divided in between,
        // so that the full power is never formed on its own.
        if (x > MAXSTIR) {
            double v = Math.pow(x, 0.5 * x - 0.25);
            y = v * (v / y);
        } else {
            y = Math.pow(x, x - 0.5) / y;
        }
        y = SQTPI * y * w;
        return (y);
    }


    /**
     * Horner evaluation of a polynomial of degree N whose N + 1 coefficients run from the highest
     * power down. For example, coef {2, 3, 4} with N = 2 and x = 10 gives (2·10 + 3)·10 + 4 = 234.
     */
    private static double polevl(double x, double[] coef, int N) throws ArithmeticException {
        double ans;

        ans = coef[0];

        for (int i = 1; i <= N; i++) {
            ans = ans * x + coef[i];
        }

        return (ans);
    }

    /**
     * Zero or negative input throws ArithmeticException; otherwise the natural log is divided by
     * the fixed constant.
     */
    public static double log10(double x) throws ArithmeticException {
        if (x <= 0)
            throw new ArithmeticException("range exception");
        return Math.log(x) / 2.302585092994046;
    }

}
