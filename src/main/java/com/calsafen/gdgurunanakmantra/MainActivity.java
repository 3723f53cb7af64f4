/*
 * Plays a bundled mantra recording with a seek bar, elapsed and total time labels and a repeat
 * counter, plus bell and conch sounds on their own players and an optional looping background
 * track picked from a spinner. onCreate sets up the banner and interstitial ads, binds views,
 * creates the players, starts the progress loop and only then attaches listeners, because the
 * listeners and the loop read the views and players made just before. repeatCount and
 * maxRepeatCount are shared by the repeat spinner, the play button and the completion listener.
 * The options menu can copy the mantra into shared media storage and make it the default alarm or
 * ringtone once write-settings and storage access are granted. The interstitial is shown before
 * that copy and after the last repeat, and a new one is loaded after each dismissal.
 */
package com.calsafen.gdgurunanakmantra;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vorlonsoft.android.rate.AppRate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The activity is its own seek bar listener, registered in bindViews, so user drags seek the
 * mantra player directly.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    private ImageView playButton, bellButton, conchButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, repeatCountView;
    private Spinner musicSpinner, repeatSpinner;
    private FrameLayout adContainer;
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * progressRunnable runs on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Positions and durations are in milliseconds. repeatCount counts the pass now playing,
     * starting at 1; maxRepeatCount holds its default only until the repeat spinner reports its
     * first selection.
     */
    private int currentPosition = 0, totalDuration = 0, repeatCount = 1, maxRepeatCount = 1008;
    /**
     * Read from the same array resource that backs repeatSpinner, so spinner position i is the
     * label at replayOptions[i].
     */
    private String[] replayOptions;
    /**
     * bgMusicPlayer stays null while the background choice is "none"; each access checks for null
     * first.
     */
    private MediaPlayer mantraPlayer, bellPlayer, conchPlayer, bgMusicPlayer;
    private AdRequest adRequest;
    private ExitDialog exitDialog;

    /**
     * Kept as a single Runnable instance so removeCallbacks can find and cancel the copy that
     * updateProgress reposts.
     */
    Runnable progressRunnable = this::updateProgress;

    //Permissions
    private boolean hasStoragePermission() {
        // The alarm and ringtone menu items require this grant before calling setAlarmTone or
        // setRingtone, whatever the API level.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On API 23 and above a missing grant opens the system settings screen and returns false, so
     * the user has to switch access on and tap the menu item again; the menu then shows a hint
     * toast.
     */
    private boolean canWriteSettings() {
        // Below API 23 the manifest's WRITE_SETTINGS is granted at install, so this returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                requestWriteSettings();
                return false;
            }
        }
        return true;
    }

    /**
     * Spinners report their initial selection once laid out, so ReplaySelectedListener sets
     * maxRepeatCount from the first option and MusicSelectedListener sees position 0. The
     * completion listener must be attached after initPlayers has created mantraPlayer.
     */
    private void setupListeners() {
        repeatSpinner.setOnItemSelectedListener(new ReplaySelectedListener(replayOptions));

        musicSpinner.setOnItemSelectedListener(new MusicSelectedListener());

        playButton.setOnClickListener(new PlayClickListener());

        bellButton.setOnClickListener(new BellClickListener());

        conchButton.setOnClickListener(new ConchClickListener());

        mantraPlayer.setOnCompletionListener(new RepeatCompletionListener());
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
     * 2.625 gives 411.43, cast down to 411 dp.
     */
    private AdSize buildAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        // The SDK picks the banner height that suits this width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) dpWidth);
    }

    /**
     * Exceptions are printed and swallowed, so a failed lookup leaves later fields unassigned.
     */
    private void bindViews()
    {
        try {
            repeatSpinner = findViewById(R.id.spinnerRepeat);
            musicSpinner = findViewById(R.id.spiinerMusic);
            repeatCountView = findViewById(R.id.tvRepeatCount);
            conchButton = findViewById(R.id.ivConch);
            bellButton = findViewById(R.id.ivBell);
            playButton = findViewById(R.id.ivPlay);
            seekBar = findViewById(R.id.seekProgress);
            currentTimeView = findViewById(R.id.tvCurrentTime);
            totalTimeView = findViewById(R.id.tvTotalTime);
            seekBar.setOnSeekBarChangeListener(this);

            replayOptions = getResources().getStringArray(R.array.array_replay);

            // Both spinners draw their rows with the same spinner_item layout.
            repeatSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.array_replay, R.layout.spinner_item));
            musicSpinner.setAdapter(ArrayAdapter.createFromResource(this, R.array.bg_music, R.layout.spinner_item));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses a local request, not the adRequest field used by interstitial loads; the ad unit id
     * must already be set on bannerAdView.
     */
    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = buildAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Loads an interstitial and stores it in interstitialAd. Its callbacks keep the chain going:
     * dismissal loads the next ad, a failure to show clears the field, and a failed load starts
     * another load.
     */
    private void loadInterstitialAd() {
        adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.interstitial_full_screen), adRequest,new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) {
                        // Held until a caller shows it; it is replaced only when a later load
                        // succeeds.
                        interstitialAd = loadedAd;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent();
                                // Loads a fresh ad so the next call to show has one ready.
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                super.onAdFailedToShowFullScreenContent(adError);
                                // Clearing the field makes setAlarmTone, setRingtone and the
                                // completion listener skip showing.
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                super.onAdShowedFullScreenContent();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("MainActivity", loadAdError.getMessage());
                        // Starts another load with no delay between attempts.
                        loadInterstitialAd();
                    }
                }
        );
    }

    /**
     * Opens the system page for this package where the user can turn on modify-system-settings; no
     * result comes back, and canWriteSettings checks again on the next tap.
     */
    private void requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * When the system says a rationale is due, only a toast is shown and no prompt appears;
     * otherwise the prompt uses request code 100, matched in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows us to save files. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    /**
     * Reads the position, updates the time label and seek bar, then reposts itself 100 ms later,
     * so it runs until removeCallbacks cancels it.
     */
    private void updateProgress() {
        currentPosition = mantraPlayer.getCurrentPosition();
        currentTimeView.setText(formatTime(currentPosition));
        // A programmatic setProgress reports fromUser false, so onProgressChanged does not seek
        // back to this value.
        seekBar.setProgress(mantraPlayer.getCurrentPosition());
        handler.postDelayed(progressRunnable, 100);
    }

    /**
     * Setting the seek bar maximum to the duration in ms makes progress values equal playback
     * positions, so a drag to progress p seeks to p ms.
     */
    private void initPlayers() {
        mantraPlayer = MediaPlayer.create(this, R.raw.gurunanakmantra);
        bellPlayer = MediaPlayer.create(this, R.raw.bell);
        conchPlayer = MediaPlayer.create(this, R.raw.conch);

        mantraPlayer.setLooping(false);
        bellPlayer.setLooping(false);
        conchPlayer.setLooping(false);

        seekBar.setMax(mantraPlayer.getDuration());
    }

    /**
     * Stops the progress loop before releasing mantraPlayer, since updateProgress reads its
     * position, then shows the exit dialog.
     */
    @Override
    public void onBackPressed() {
        try {
            handler.removeCallbacks(progressRunnable);
            mantraPlayer.release();
            exitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The rating prompt is set to need 3 days since install and 5 launches, with a reminder
        // after 3 more days and 5 more launches; the following call shows it only when those
        // conditions hold.
        AppRate.with(this).setInstallDays((byte)3).setLaunchTimes((byte)5).setRemindInterval((byte)3).setRemindLaunchTimes((byte)5).monitor();
        AppRate.showRateDialogIfMeetsConditions(this);

        // SRC_ATOP tints only the drawn pixels of the back arrow with colorAccent and leaves its
        // transparent area clear.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.colorAccent), BlendModeCompat.SRC_ATOP));

        getSupportActionBar().setHomeAsUpIndicator(drawable);

        adContainer = findViewById(R.id.adView_container);

        // The banner is built in code and added to the container so its adaptive size can be set
        // before loading; the unit id is set before loadBannerAd runs.
        bannerAdView = new AdView(this);
        adContainer.addView(bannerAdView);
        bannerAdView.setAdUnitId(getString(R.string.banner_ad_unit));

        loadBannerAd();
        loadInterstitialAd();

        exitDialog = new ExitDialog(this);

        // bindViews must come before initPlayers, which sets the seek bar maximum; updateProgress
        // then needs both the views and mantraPlayer.
        bindViews();
        initPlayers();
        updateProgress();
        setupListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the progress loop and releases every player that was created; background music is
     * stopped first if playing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(progressRunnable);

        if (mantraPlayer != null)
        {
            mantraPlayer.release();
        }

        if(bgMusicPlayer != null) {
            if (bgMusicPlayer.isPlaying()) {
                bgMusicPlayer.stop();
            }
            bgMusicPlayer.release();
        }

        if (bellPlayer != null) bellPlayer.release();
        if (conchPlayer != null) conchPlayer.release();
    }

    /**
     * Consumes the back key and returns true, so onBackPressed does not also run for a hardware
     * back press; the steps are the same.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handler.removeCallbacks(progressRunnable);
            mantraPlayer.release();
            exitDialog.show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed, so it stops playback and shows the exit
        // dialog as the back key does.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.moreapps: {
                try {
                    // Opens the store's developer listing; if no app can handle it, the exception
                    // is printed and nothing else happens.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case R.id.rateus: {
                String appPackageName = getPackageName();
                try {
                    // The market scheme is handled by an installed store app; when none exists,
                    // ActivityNotFoundException falls back to the same listing on the web.
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(appIntent);
                } catch (ActivityNotFoundException e) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                    startActivity(browserIntent);
                }
                return true;
            }
            case R.id.shareapp:
            {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The shared text is the app name plus a store link built from this package
                    // name; the chooser lets the user pick the target app.
                    String data = "Hey, Download this awesome app of " + getString(R.string.app_name) + " from Play Store \n";
                    intent.putExtra(Intent.EXTRA_TEXT, data + "https://play.google.com/store/apps/details?id=" + this.getPackageName());
                    startActivity(Intent.createChooser(intent, "choose one"));
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                return true;
            }
            // Write-settings access is checked first, then storage. Without write-settings the
            // settings screen opens and a hint toast shows; without storage the permission is
            // requested and the branch returns with no toast; with both, the tone is copied and
            // "Alarm Set" shows.
            case R.id.set_alarm: {
                try {
                    Toast toast = null;
                    if (canWriteSettings()) {
                        if (hasStoragePermission()) {
                            setAlarmTone();
                            toast = Toast.makeText(getApplicationContext(), "Alarm Set", Toast.LENGTH_SHORT);
                        } else {
                            requestStoragePermission();
                            // Returns before toast.show, since toast is still null on this path.
                            return true;
                        }
                    } else {
                        toast = Toast.makeText(this, "Allow modify system settings ==> ON ", Toast.LENGTH_LONG);
                    }
                    toast.show();
                } catch (Exception e) {
                    Toast.makeText(this, "Unable to set as Alarm Tone", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            // Same checks and outcomes as the alarm item, calling setRingtone instead.
            case R.id.set_ringtone: {
                try {
                    Toast toast = null;
                    if (canWriteSettings()) {
                        if (hasStoragePermission()) {
                            setRingtone();
                            toast = Toast.makeText(getApplicationContext(), "Ringtone Set", Toast.LENGTH_SHORT);
                        } else {
                            requestStoragePermission();
                            return true;
                        }
                    } else {
                        toast = Toast.makeText(this, "Allow modify system settings ==> ON ", Toast.LENGTH_LONG);
                    }
                    toast.show();
                } catch (Exception e) {
                    Toast.makeText(this, "Unable to set as Ringtone", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; updates from updateProgress and the play button arrive with
        // fromUser false.
        if (fromUser) {
            mantraPlayer.seekTo(progress);
        } else if (mantraPlayer == null) {
            Toast.makeText(getApplicationContext(), "Media is not running", Toast.LENGTH_SHORT).show();
            this.seekBar.setProgress(0);
        }
    }

    /**
     * Request code 100 comes from requestStoragePermission. The outcome is only logged, so the
     * user taps the menu item again to continue.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permission, grantResult);
        if (requestCode == 100) {
            // An empty grantResult array, as from an interrupted request, counts as denied.
            String result = grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED ?
                    "Permission Granted, Now you can use local drive ." : "Permission Denied, You cannot use local drive .";
            Log.e("value", result);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Splits milliseconds into h:m:ss, dropping the hour part when zero and padding only seconds;
     * 3723500 gives 1, then 123500 left gives 2 minutes, then 3500 gives 3 seconds, so "1:2:03",
     * while 65000 gives "1:05". Leftover milliseconds are dropped.
     */
    public String formatTime(long millis) {
        int hours = (int)(millis / 3600000L);
        long remainder = millis % 3600000L;
        int minutes = (int)(remainder / 60000L);
        remainder %= 60000L;
        int seconds = (int)(remainder / 1000L);
        String hourPart;
        if (hours > 0) {
            hourPart = hours + ":";
        } else {
            hourPart = "";
        }

        String secondPart;
        if (seconds < 10) {
            secondPart = "0" + seconds;
        } else {
            secondPart = "" + seconds;
        }
        return hourPart + minutes + ":" + secondPart;
    }

    /**
     * Shows the interstitial if one is loaded, then copies the bundled mantra into shared storage
     * and makes it the default alarm. The path depends on the API level. It returns true in every
     * case; failures show only as toasts or printed stack traces.
     */
    public boolean setAlarmTone() {
        String fileName = "Ring.mp3";
        if(interstitialAd != null)
            interstitialAd.show(this);

        // From API 29 a MediaStore row is inserted with a relative path under the alarms folder,
        // and the bytes are written through that row's URI, so no file path or storage permission
        // is used here.
        if (Build.VERSION.SDK_INT >= 29) {
            String path = "/raw/" + R.raw.gurunanakmantra;

            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", "audio/mp3"); // MimeType
            values.put("is_alarm", true);
            values.put("relative_path", Environment.DIRECTORY_ALARMS + "/" + "Tone");
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + path);
            // The row is inserted first to get the URI that openOutputStream writes into.
            Uri soundUriNew = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            AssetFileDescriptor descriptor = null;

            try {
                descriptor = getContentResolver().openAssetFileDescriptor(soundUri, "r");
            } catch (FileNotFoundException ignored) {
            }

            try (OutputStream out = getContentResolver().openOutputStream(soundUriNew);
                 FileInputStream in = descriptor.createInputStream()) {
                // Copies in 1024-byte chunks; read returns -1 at end of stream, and only the count
                // actually read is written each time.
                byte[] buffer = new byte[1024];

                int read;
                while((read = in.read(buffer)) != -1) {
                    try {
                        out.write(buffer, 0, read);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.addSuppressed(t);
            }

            try {
                // Writing the default needs the write-settings access checked by the caller.
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, soundUriNew);
                Toast.makeText(this, "Alarm set success", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "Feature is not working on your phone !!", Toast.LENGTH_LONG).show();
            }
        } else {
            // Before API 29 a real file, Tone/Ring.mp3 under the external storage root, is
            // written, which relies on the storage grant checked by the menu.
            String folderPath = Environment.getExternalStorageDirectory() + "/" + "Tone"; // Folder Path
            File toneFile = new File(folderPath, fileName);
            // Creates any missing folders on the path to the file.
            if (!toneFile.getParentFile().exists()) {
                toneFile.getParentFile().mkdirs();
            }

            // An existing Ring.mp3 is reused; the FileOutputStream below truncates it, so the
            // previous copy is overwritten.
            if (!toneFile.exists()) {
                try {
                    toneFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String path = "/raw/" + R.raw.gurunanakmantra;
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + path);
            ContentResolver contentResolver = getContentResolver();
            AssetFileDescriptor descriptor = null;

            try {
                descriptor = contentResolver.openAssetFileDescriptor(soundUri, "r");
            } catch (FileNotFoundException ignored) {
            }

            try (FileInputStream in = descriptor.createInputStream();
                 FileOutputStream out = new FileOutputStream(toneFile)) {
                byte[] buffer = new byte[1024];

                int read;
                while((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Legacy MediaStore columns: _data points the row at the file, and the flags mark it
            // as an alarm only.
            ContentValues values = new ContentValues();
            values.put("_data", toneFile.getAbsolutePath());
            values.put("title", "RingTone"); // RingTone Name
            values.put("mime_type", "audio/mp3");
            // Read after the copy, so the size is the number of bytes just written.
            values.put("_size", toneFile.length());
            values.put("artist", getString(R.string.app_name));
            values.put("is_ringtone", false);
            values.put("is_notification", false);
            values.put("is_alarm", true);
            values.put("is_music", false);
            try {
                Toast.makeText(this, "Alarm set success", Toast.LENGTH_LONG).show();
                // Picks the media table that matches where toneFile lives.
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(toneFile.getAbsolutePath());
                Uri soundUriNew = contentResolver.insert(contentUri, values);
                // Makes the newly inserted row the system default alarm sound.
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, soundUriNew);
            } catch (Throwable e) {
                Toast.makeText(this, "Feature is not working", Toast.LENGTH_LONG).show();
            }
        }

        return true;
    }

    /**
     * Same steps as setAlarmTone, but with ringtone flags, the ringtones directory and
     * TYPE_RINGTONE.
     */
    public boolean setRingtone() {
        // Both setAlarmTone and setRingtone write the name Ring.mp3, but to different folders.
        String fileName = "Ring.mp3";
        if (interstitialAd != null) {
            interstitialAd.show(this);
        }

        if (Build.VERSION.SDK_INT >= 29) {
            String path = "/raw/" + R.raw.gurunanakmantra;

            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", "audio/mp3");
            values.put("is_ringtone", true);
            values.put("relative_path", Environment.DIRECTORY_RINGTONES + "/" + "Tone");
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + path);
            // The row is inserted first to get a URI for writing; as in setAlarmTone, the bytes
            // are copied in 1024-byte chunks.
            Uri soundUriNew = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            AssetFileDescriptor descriptor = null;

            try {
                descriptor = getContentResolver().openAssetFileDescriptor(soundUri, "r");
            } catch (FileNotFoundException ignored) {
            }

            try (OutputStream out = getContentResolver().openOutputStream(soundUriNew);
                 FileInputStream in = descriptor.createInputStream()) {
                byte[] buffer = new byte[1024];

                int read;
                while((read = in.read(buffer)) != -1) {
                    try {
                        out.write(buffer, 0, read);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.addSuppressed(t);
            }

            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, soundUriNew);
                Toast.makeText(this, "Ringtone set success", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(this, "Feature is not working on your phone !!", Toast.LENGTH_LONG).show();
            }
        } else {
            ((AudioManager)this.getSystemService(AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            // This path writes the same Tone/Ring.mp3 file that setAlarmTone writes on older
            // versions, so setting one replaces the file the other wrote.
            String folderPath = Environment.getExternalStorageDirectory() + "/" + "Tone"; // Folder path
            File toneFile = new File(folderPath, fileName);
            if (!toneFile.getParentFile().exists()) {
                toneFile.getParentFile().mkdirs();
            }

            if (!toneFile.exists()) {
                try {
                    toneFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String path = "/raw/" + R.raw.gurunanakmantra;
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + path);

            ContentResolver contentResolver = getContentResolver();
            AssetFileDescriptor descriptor = null;

            try {
                descriptor = contentResolver.openAssetFileDescriptor(soundUri, "r");
            } catch (FileNotFoundException ignored) {
            }

            try (FileInputStream in = descriptor.createInputStream();
                 FileOutputStream out = new FileOutputStream(toneFile)) {
                byte[] buffer = new byte[1024];

                int read;
                while((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            ContentValues values = new ContentValues();
            values.put("_data", toneFile.getAbsolutePath());
            values.put("title", "RingTone"); // RingTone Name
            values.put("mime_type", "audio/mp3");
            values.put("_size", toneFile.length());
            values.put("artist", getString(R.string.app_name));
            // The flags mark this row as a ringtone only.
            values.put("is_ringtone", true);
            values.put("is_notification", false);
            values.put("is_alarm", false);
            values.put("is_music", false);

            try {
                Toast.makeText(this, "Ringtone set success", Toast.LENGTH_LONG).show();
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(toneFile.getAbsolutePath());
                Uri soundUriNew = contentResolver.insert(contentUri, values);
                // Makes the newly inserted row the system default ringtone.
                RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, soundUriNew);
            } catch (Throwable e) {
                Toast.makeText(this, "Feature is not working", Toast.LENGTH_LONG).show();
            }
        }

        return true;
    }

    // Inner classes

    class RepeatCompletionListener implements MediaPlayer.OnCompletionListener {
        /**
         * Runs at the end of each pass, since mantraPlayer does not loop. With maxRepeatCount 3:
         * after pass 1 the count goes from 1 to 2 and play restarts, after pass 2 it goes to 3,
         * and after pass 3 the count 3 reaches the maximum, so playback stops and the count resets
         * to 1.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (repeatCount >= maxRepeatCount) {
                // A completed player is no longer playing, so the pause of mantraPlayer is
                // skipped; the background track is paused if running.
                if (mantraPlayer != null && mantraPlayer.isPlaying()) mantraPlayer.pause();
                if (bgMusicPlayer != null && bgMusicPlayer.isPlaying()) bgMusicPlayer.pause();
                // The label shows 0 while repeatCount goes back to 1, ready for the next press of
                // play.
                repeatCountView.setText("0");
                repeatCount = 1;

                if (interstitialAd != null)
                    interstitialAd.show(MainActivity.this);

                playButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.play));
            } else {
                // Calling start on a player that has completed plays it again from the beginning.
                if (mantraPlayer != null && !mantraPlayer.isPlaying())
                    mantraPlayer.start();
                repeatCount++;
                repeatCountView.setText(String.valueOf(repeatCount));
            }
        }
    }

    /**
     * Toggles the conch sound; starting it after completion plays it from the start again.
     */
    class ConchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (conchPlayer != null && conchPlayer.isPlaying())
                conchPlayer.pause();
            else
                conchPlayer.start();
        }
    }

    /**
     * Toggles the bell sound in the same way as the conch button.
     */
    class BellClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (bellPlayer != null && bellPlayer.isPlaying())
                bellPlayer.pause();
            else
                bellPlayer.start();
        }
    }

    /**
     * Toggles the mantra. Pausing also pauses the background track and shows the play icon;
     * starting refreshes both time labels, posts the progress loop, shows the pause icon and
     * starts any background track.
     */
    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mantraPlayer != null && mantraPlayer.isPlaying()) {
                mantraPlayer.pause();
                playButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.play));

                if (bgMusicPlayer != null && bgMusicPlayer.isPlaying()) bgMusicPlayer.pause();
            } else {
                // Shows the number of the pass about to play.
                repeatCountView.setText(String.valueOf(repeatCount));
                mantraPlayer.start();
                currentPosition = mantraPlayer.getCurrentPosition();
                totalDuration = mantraPlayer.getDuration();
                totalTimeView.setText(formatTime(totalDuration));
                currentTimeView.setText(formatTime(currentPosition));
                seekBar.setProgress(currentPosition);
                handler.postDelayed(progressRunnable, 100);
                playButton.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.pause));
                if (bgMusicPlayer != null)
                    bgMusicPlayer.start();
            }
        }
    }

    /**
     * Releases the previous background player before making a new one, so only one background
     * track loops at a time. Positions follow the bg_music array order: 0 leaves no background,
     * and unknown positions do the same.
     */
    class MusicSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (bgMusicPlayer != null) {
                bgMusicPlayer.release();
                bgMusicPlayer = null;
            }

            switch (i) {
                case 0:
                    // keep background quiet
                    return;
                case 1:
                    bgMusicPlayer = MediaPlayer.create(getApplicationContext(), R.raw.raining);
                    break;
                case 2:
                    bgMusicPlayer = MediaPlayer.create(getApplicationContext(), R.raw.sruthiii);
                    break;
                case 3:
                    bgMusicPlayer = MediaPlayer.create(getApplicationContext(), R.raw.conch);
                    break;
                case 4:
                    bgMusicPlayer = MediaPlayer.create(getApplicationContext(), R.raw.bell);
                    break;
                default:
                    return;
            }

            bgMusicPlayer.setLooping(true);
            // The chosen track starts looping at once, whether or not the mantra is playing.
            bgMusicPlayer.start();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }

    /**
     * Each selection resets the pass count to 1. The last option sets a limit of 100000 passes;
     * any other label is parsed after removing "Times", e.g. "108 Times" becomes "108 ", trimmed
     * to "108", giving 108.
     */
    class ReplaySelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * The same array that fills repeatSpinner, so position i matches options[i].
         */
        final String[] options;

        ReplaySelectedListener(String[] options) {
            this.options = options;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            repeatCount = 1;
            if (i == options.length - 1)
                maxRepeatCount = 100000;
            else
                maxRepeatCount = Integer.parseInt(options[i].replace("Times", "").trim());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
}
