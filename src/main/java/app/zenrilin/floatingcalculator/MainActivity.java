/*
 * Settings screen for a floating calculator service: it shows the stored icon, theme, opacity,
 * vibration and size from shared preferences, writes changes back, and starts MainService when
 * opened. Each view listener saves its value and calls act(), which paints the restart button's
 * text red. The restart button stops and starts the service, and its flash turns the text white
 * again. Restoring saved values into the views can fire those same listeners, so onCreate reloads
 * the views through setSettings() 200 ms later and then resets the button to white. Menu items
 * open the about screen, store pages or the hint dialog, or stop the service and end the process.
 */
package app.zenrilin.floatingcalculator;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    Button testButton;
    Button restartButton;
    Spinner size;
    public SharedPreferences prefs;
    SeekBar alpha;
    Switch vibration;
    ImageView icon, theme;
    Dialog iconDialog;
    Dialog themeDialog;
    TextView alphaDisplay;
    /**
     * Set true on every onCreate; being static, it keeps that value for the life of the process
     * rather than per activity instance.
     */
    static boolean activated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(getApplicationContext(),
                "ca-app-pub-0000000000000000~0000000000");

        // The file name comes from MainService.settings; the keys used here are icon, theme,
        // alpha, vibration, size and sawhint.
        prefs = getSharedPreferences(MainService.settings, MODE_PRIVATE);

        // Both dialogs are bound to this activity instance, rebuilt on every onCreate and dismissed
        // in onDestroy.
        themeDialog = new Dialog(this);
        iconDialog = new Dialog(this);

        activated = true;

        setContentView(R.layout.activity_main);
        alpha = findViewById(R.id.alpha);
        alphaDisplay = findViewById(R.id.alphadisplay);
        vibration = findViewById(R.id.vibration);
        icon = findViewById(R.id.icon);
        theme = findViewById(R.id.theme);
        restartButton = findViewById(R.id.su);
        testButton = findViewById(R.id.test);
        size = findViewById(R.id.size);
        // Spinner entries by position: 0 is mini and 1 is normal, matching both the string stored
        // under size and the positions passed to setSelection.
        final ArrayList<String> list = new ArrayList<>();
        list.add("mini");
        list.add("normal");

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashButton(testButton);
                // Starts the service, then copies the stored values back into the views.
                startService();
                try {
                    setSettings();
                } catch (Exception e) {

                }
            }
        });

        size.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, list));
        // Starts at the saved size, so the selection made at the first layout saves nothing.
        size.setSelection(prefs.getString("size", "normal").equals("normal") ? 1 : 0);
        size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Saves and flags a restart only when the picked entry differs from the stored
                    // string; for example, picking position 0 while normal is stored writes mini
                    // and calls act().
                    if (!list.get(i).equals(prefs.getString("size", "normal"))) {
                        if (i == 0)
                            prefs.edit().putString("size", "mini").apply();
                        else prefs.edit().putString("size", "normal").apply();
                        act();
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iconDialog.show();
            }
        });

        theme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                themeDialog.show();
            }
        });


        alpha.setMax(100);
        alpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                try {
                    alphaDisplay.setText(i + "%");
                    // Progress from 0 to 100 is stored as a fraction, so 50 becomes 0.5f.
                    // setProgress calls made during the restore also land here, which is why the
                    // delayed restore turns the button white afterwards.
                    prefs.edit().putFloat("alpha", i / 100f).apply();
                    act();
                } catch (Exception e) {

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        vibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    prefs.edit().putBoolean("vibration", b).apply();
                    act();
                } catch (Exception e) {

                }
            }
        });

        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashButton(restartButton);
                // Stopping and then starting gives a fresh service instance. The cyan flash ends
                // in white, which clears the red that act() set.
                stopService(new Intent(MainActivity.this, MainService.class));
                startService();
            }
        });
        //banner
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        initThemeChooser();
        initIconChooser();
        startService();
        // The hint appears on its own half a second after start on every launch until its button
        // is pressed, because only that button stores sawhint.
        if (!prefs.getBoolean("sawhint", false)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        hint();
                    } catch (Exception e) {

                    }
                    restartButton.setTextColor(Color.WHITE);
                }
            }, 500);
        }
        // Restores the views 200 ms after start. setProgress and setChecked can fire listeners
        // that call act(), so the text is set back to white right after.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    setSettings();
                } catch (Exception e) {

                }
                restartButton.setTextColor(Color.WHITE);
            }
        }, 200);

    }

    /**
     * Red text marks a settings change that has not yet been followed by a restart; flashButton
     * and the delayed restore are what set it back to white.
     */
    public void act() {
        restartButton.setTextColor(Color.parseColor("#FF2F2F"));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onDestroy() {
        iconDialog.dismiss();
        themeDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Overload with no argument that wraps Context.startService(Intent). Any exception is shown as
     * a short toast instead of propagating to the click handlers.
     */
    public void startService() {
        try {
            startService(new Intent(MainActivity.this, MainService.class));
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Unable to start the MainService: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.about)
            startActivity(new Intent(MainActivity.this, About.class));
        else if (id == R.id.rate)
            rate();
        else if (id == R.id.more)
            more();
        else if (id == R.id.close) {
            // Stops the service and closes the activity, then ends the whole process with
            // System.exit(0), so the return below is never reached for this item.
            stopService(new Intent(MainActivity.this, MainService.class));
            finish();
            System.exit(0);

        } else if (id == R.id.hint) {
            hint();
        }
        return super.onOptionsItemSelected(item);
    }

    public void initIconChooser() {
        iconDialog.setContentView(R.layout.iconchooser);
        iconDialog.setTitle("Choose an icon");
        iconDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iconDialog.dismiss();
            }
        });
        // A button's position in this array is the stored icon index, 0 to 5, and also its index
        // into MainService.icons.
        int[] ids = {R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5, R.id.icon6};
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            iconDialog.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    icon.setImageResource(MainService.icons[index]);
                    // act() runs only when the pick differs from the stored index, but the index
                    // is written either way.
                    if (prefs.getInt("icon", 0) != index) act();
                    prefs.edit().putInt("icon", index).apply();
                    iconDialog.dismiss();
                }
            });
        }
        iconDialog.setCanceledOnTouchOutside(true);
    }

    public void initThemeChooser() {
        themeDialog.setTitle("Choose a theme:");
        themeDialog.setContentView(R.layout.themechooser);
        themeDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                themeDialog.dismiss();
            }
        });

        // Position 0 maps to theme0 and position 1 to theme1, the same order that setSettings uses
        // to read the stored value back.
        int[] ids = {R.id.theme1, R.id.theme2};
        for (int i = 0; i < ids.length; i++) {
            final int index = i;
            themeDialog.findViewById(ids[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index == 0)
                        theme.setImageResource(R.drawable.theme0);
                    else theme.setImageResource(R.drawable.theme1);

                    if (prefs.getInt("theme", 0) != index) act();
                    prefs.edit().putInt("theme", index).apply();
                    themeDialog.dismiss();
                }
            });
        }
        themeDialog.setCanceledOnTouchOutside(true);
    }

    public void setSettings() {
        // The stored indices are used directly to index MainService.icons and the two-element
        // theme array below.
        icon.setImageResource(MainService.icons[prefs.getInt("icon", 0)]);
        // A missing "alpha" reads as 1, as in MainService, which puts the bar at 100%.
        alpha.setProgress((int) (100 * prefs.getFloat("alpha", 1)));
        int[] ids = {R.drawable.theme0, R.drawable.theme1};
        theme.setImageResource(ids[prefs.getInt("theme", 0)]);
        vibration.setChecked(prefs.getBoolean("vibration", false));
        if (prefs.getString("size", "normal").equals("normal")) size.setSelection(1);
        else size.setSelection(0);
    }

    /**
     * Sets the text to cyan for 150 ms, then to white. Callers rely on that white to clear the red
     * set by act().
     */
    public void flashButton(final Button button) {
        button.setTextColor(Color.CYAN);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                button.setTextColor(Color.WHITE);
            }
        }, 150);
    }

    public void hint() {
        final Dialog hintDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
        hintDialog.setContentView(R.layout.hint);
        hintDialog.setCanceledOnTouchOutside(true);
        // The second call wins, so touches outside do not close the hint. Its button both stores
        // sawhint and dismisses the dialog.
        hintDialog.setCanceledOnTouchOutside(false);
        hintDialog.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("sawhint", true).apply();
                hintDialog.dismiss();
            }
        });
        hintDialog.show();
    }

    public void rate() {
        // Tries the market scheme first. If no app can handle it, the catch opens the same listing
        // as a web page.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page out of the back stack once the user leaves it, and
        // NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    public void more() {
        // Opens the developer listing in whichever app handles ACTION_VIEW for this web address.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")));
    }

}
