/*
 * Robolectric tests that drive MainActivity through its views, menu items, keys and lifecycle, and
 * check the effects: which MediaPlayer plays or is released, what the labels, icon and seek bar
 * show, which intents start, what settings and content are written, and how often the interstitial
 * logs a load or a show. Before each test, every MediaPlayer the app creates is collected into
 * players and reports a 65-second sound, so one mantra play ends after 65000 ms of idled
 * main-looper time. Helpers launch the activity, drain or advance the main looper, pick spinner
 * entries and find the last player made for a raw resource. Each check idles after its action so
 * that queued work has already run.
 */
package com.calsafen.gdgurunanakmantra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.ads.AdView;
import com.vorlonsoft.android.rate.AppRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Robolectric runner gives each test a fresh application, and JUnit a fresh instance, so
 * players starts empty in every test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Filled by the create listener in the order the app builds players; it keeps growing across
     * several launches within one test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Runs before each test and installs two global MediaPlayer hooks; the second argument of
     * MediaInfo is a preparation delay of zero, so prepare completes at once.
     */
    @Before
    public void decoder() {
        // The device's decoder is the host's part: every sound lasts 65 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private ActivityController<MainActivity> launch() {
        // setup() moves the activity through create, start and resume, so players built during
        // those steps already exist when the loop below runs.
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        // As on a device, a call that a player's state does not allow throws.
        for (MediaPlayer player : players) {
            // Only players that exist at this point get the strict behavior; players made later,
            // such as the background tracks picked from the spinner, keep the default.
            shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        }
        return launch;
    }

    private MainActivity start() {
        // Draining the main looper runs work posted during launch, such as the interstitial load,
        // which logs "loaded" only once it runs.
        MainActivity activity = launch().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void idle(long millis) {
        // Advances the looper clock by millis and runs every task that falls due, which is how a
        // play of 65000 ms reaches its completion.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void choose(MainActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Idling runs anything the selection queued on the main looper, so its effect is visible
        // to the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(MainActivity activity) {
        // Compares by the resource id the drawable was created from, so callers check against
        // R.mipmap.play or R.mipmap.pause.
        return shadowOf(((ImageView) activity.findViewById(R.id.ivPlay)).getDrawable()).getCreatedFromResId();
    }

    /** The player that the app made last for a raw resource. */
    private MediaPlayer player(int raw) {
        MediaPlayer found = null;
        for (MediaPlayer player : players) {
            // No break: a later match replaces an earlier one, so the newest player wins. If
            // nothing matches, null is returned and playing() fails with a NullPointerException.
            if (shadowOf(player).getSourceResId() == raw) found = player;
        }
        return found;
    }

    private boolean playing(int raw) {
        return player(raw).isPlaying();
    }

    private static int interstitialLogs(String message) {
        // Counts only messages equal to the given text under the InterstitialAd tag, where the
        // interstitial class shown here logs "loaded" for each load and "shown" for each show.
        return (int) ShadowLog.getLogsForTag("InterstitialAd").stream().filter(log -> log.msg.equals(message)).count();
    }

    @Test
    public void startShowsTheScreen() {
        MainActivity activity = start();

        // Checks the up-button flag bit in the action bar's display options.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Spinner repeat = activity.findViewById(R.id.spinnerRepeat);
        Spinner music = activity.findViewById(R.id.spiinerMusic);
        assertEquals(activity.getResources().getStringArray(R.array.array_replay).length, repeat.getCount());
        assertEquals(activity.getResources().getStringArray(R.array.bg_music).length, music.getCount());
        FrameLayout ads = activity.findViewById(R.id.adView_container);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // Exactly one load has run by the end of start().
        assertEquals(1, interstitialLogs("loaded"));
    }

    @Test
    public void playStartsAndPausesMantraAndTrack() {
        MainActivity activity = start();
        // Music entry 1 is raining, as the track table in the looping test maps entry i + 1 to
        // tracks[i].
        choose(activity, R.id.spiinerMusic, 1);
        activity.findViewById(R.id.ivPlay).performClick();

        assertTrue(playing(R.raw.gurunanakmantra));
        assertTrue(playing(R.raw.raining));
        assertEquals("1", text(activity, R.id.tvRepeatCount));
        // 65000 ms becomes "1:05", that is one minute and five seconds.
        assertEquals("1:05", text(activity, R.id.tvTotalTime));
        assertEquals(R.mipmap.pause, icon(activity));

        activity.findViewById(R.id.ivPlay).performClick();
        assertFalse(playing(R.raw.gurunanakmantra));
        assertFalse(playing(R.raw.raining));
        assertEquals(R.mipmap.play, icon(activity));
    }

    @Test
    public void repeatPlaysChosenCountThenStopsAndShowsAd() {
        MainActivity activity = start();
        // With a count of three, plays one and two each end after 65000 ms and advance the label;
        // the third completion stops everything.
        choose(activity, R.id.spinnerRepeat, 1); // 3 Times
        choose(activity, R.id.spiinerMusic, 2);
        activity.findViewById(R.id.ivPlay).performClick();

        idle(65000);
        assertEquals("2", text(activity, R.id.tvRepeatCount));
        idle(65000);
        assertEquals("3", text(activity, R.id.tvRepeatCount));
        assertTrue(playing(R.raw.gurunanakmantra));
        idle(65000);
        // After the last play the label reads "0", and the two loads counted below show that a new
        // interstitial is loaded after the one shown.
        assertEquals("0", text(activity, R.id.tvRepeatCount));
        assertFalse(playing(R.raw.gurunanakmantra));
        assertFalse(playing(R.raw.sruthiii));
        assertEquals(R.mipmap.play, icon(activity));
        assertEquals(1, interstitialLogs("shown"));
        assertEquals(2, interstitialLogs("loaded"));
    }

    @Test
    public void lastEntryIsEndlessAndANewChoiceStartsOver() {
        MainActivity activity = start();
        Spinner repeat = activity.findViewById(R.id.spinnerRepeat);
        // The last repeat entry never stops: four completions move the count from 1 to 5 and the
        // mantra keeps playing.
        choose(activity, R.id.spinnerRepeat, repeat.getCount() - 1);
        activity.findViewById(R.id.ivPlay).performClick();
        for (int i = 0; i < 4; i++) idle(65000);
        assertEquals("5", text(activity, R.id.tvRepeatCount));
        assertTrue(playing(R.raw.gurunanakmantra));

        choose(activity, R.id.spinnerRepeat, 2); // 5 Times, counted from 1 again
        idle(65000);
        // After the new choice, a single 65000 ms completion brings the count to 2, not 6.
        assertEquals("2", text(activity, R.id.tvRepeatCount));
    }

    @Test
    public void backgroundTrackLoopsAndANewChoiceReleasesTheOld() {
        MainActivity activity = start();
        int[] tracks = {R.raw.raining, R.raw.sruthiii, R.raw.conch, R.raw.bell};
        for (int i = 0; i < tracks.length; i++) {
            // Entries 1 to 4 map to raining, sruthiii, conch and bell; each choice must play its
            // track and loop it.
            choose(activity, R.id.spiinerMusic, i + 1);
            assertTrue(playing(tracks[i]));
            assertTrue(player(tracks[i]).isLooping());
        }
        MediaPlayer bell = player(R.raw.bell);
        choose(activity, R.id.spiinerMusic, 0);
        // END is the state a player reaches once released, so entry 0 releases the previous track.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bell).getState());
    }

    @Test
    public void bellAndConchPlayAndPause() {
        MainActivity activity = start();
        // Each pair holds a view id and the raw sound it toggles; the first click plays it and the
        // second pauses it.
        for (int[] pair : new int[][]{{R.id.ivBell, R.raw.bell}, {R.id.ivConch, R.raw.conch}}) {
            activity.findViewById(pair[0]).performClick();
            assertTrue(playing(pair[1]));
            activity.findViewById(pair[0]).performClick();
            assertFalse(playing(pair[1]));
        }
    }

    @Test
    public void progressFollowsTheMantraAndSeekMovesIt() {
        MainActivity activity = start();
        SeekBar seekBar = activity.findViewById(R.id.seekProgress);
        // The seek bar's maximum is the mantra's duration in milliseconds.
        assertEquals(65000, seekBar.getMax());
        activity.findViewById(R.id.ivPlay).performClick();
        idle(2000);
        assertEquals("0:02", text(activity, R.id.tvCurrentTime));
        assertEquals(2000, seekBar.getProgress());

        // Calls the seek listener directly with fromUser true, as a drag would.
        activity.onProgressChanged(seekBar, 30000, true);
        idle(100);
        // The player keeps running while the clock is idled, so 30000 plus 100 ms gives 30100.
        assertEquals(30100, player(R.raw.gurunanakmantra).getCurrentPosition());
        assertEquals("0:30", text(activity, R.id.tvCurrentTime));
    }

    @Test
    public void moreAppsOpensTheDeveloperPage() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.moreapps);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getData().toString().startsWith("https://play.google.com/store/apps/developer?id="));
    }

    @Test
    public void rateUsOpensTheStoreOrFallsBackToTheWebPage() {
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        // With this on, starting an intent that no activity resolves throws, so only intents
        // registered below can open.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calsafen.gdgurunanakmantra"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());

        // Only the https page is registered here, so the market link fails and the web address
        // must be the one started.
        shadow.clickMenuItem(R.id.rateus); // no store app: market:// is not found, the https page opens
        assertEquals(browser.getData(), shadow.getNextStartedActivity().getData());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calsafen.gdgurunanakmantra"));
        // Once the market link resolves, the same item opens it instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        shadow.clickMenuItem(R.id.rateus);
        assertEquals(store.getData(), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void shareAppSendsTheNameAndStoreLink() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.shareapp);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(activity.getString(R.string.app_name)));
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.calsafen.gdgurunanakmantra"));
    }

    private static void allowWriteSettings(boolean allowed) {
        Context context = RuntimeEnvironment.getApplication();
        // Records the write-settings app op for this app's uid and package as allowed or errored,
        // which decides whether the tone items ask for that grant.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setToneWithoutWriteSettingsOpensTheGrantScreen() {
        MainActivity activity = start();
        allowWriteSettings(false);
        for (int item : new int[]{R.id.set_alarm, R.id.set_ringtone}) {
            shadowOf(activity).clickMenuItem(item);

            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
            // The grant screen is opened for this package, named by a "package:" URI.
            assertEquals("package:com.calsafen.gdgurunanakmantra", intent.getDataString());
            assertEquals("Allow modify system settings ==> ON ", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void setToneWithoutStorageRequestsIt() {
        MainActivity activity = start();
        allowWriteSettings(true);
        for (int item : new int[]{R.id.set_alarm, R.id.set_ringtone}) {
            shadowOf(activity).clickMenuItem(item);

            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Request code 100 is the same code the permission-answer test passes back.
            assertEquals(100, request.requestCode);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        }
    }

    /** Sets a tone with both grants, and checks that the mantra's bytes became the default. */
    private void setTone(int item, String setting, String toast) throws Exception {
        MainActivity activity = start();
        allowWriteSettings(true);
        // With both grants in place, the tone items go straight to copying the mantra.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The media store is the host's part: its first insert gives item 1, whose stream is kept.
        Uri inserted = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        // Any output stream the app opens on the inserted URI writes into copied, so the written
        // bytes can be compared.
        shadowOf(activity.getContentResolver()).registerOutputStream(inserted, copied);

        shadowOf(activity).clickMenuItem(item);

        ByteArrayOutputStream mantra = new ByteArrayOutputStream();
        // Reads the raw mantra resource in full as the expected content.
        try (InputStream in = activity.getResources().openRawResource(R.raw.gurunanakmantra)) {
            in.transferTo(mantra);
        }
        assertArrayEquals(mantra.toByteArray(), copied.toByteArray());
        // The system setting must now hold the inserted item's URI as a string.
        assertEquals(inserted.toString(), Settings.System.getString(activity.getContentResolver(), setting));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Setting a tone also shows the interstitial once.
        assertEquals(1, interstitialLogs("shown"));
    }

    @Test
    public void setAlarmCopiesTheMantraAndMakesItTheDefault() throws Exception {
        setTone(R.id.set_alarm, Settings.System.ALARM_ALERT, "Alarm Set");
    }

    @Test
    public void setRingtoneCopiesTheMantraAndMakesItTheDefault() throws Exception {
        setTone(R.id.set_ringtone, Settings.System.RINGTONE, "Ringtone Set");
    }

    @Test
    public void backReleasesThePlayerAndTheExitDialogFinishes() {
        MainActivity activity = start();
        activity.findViewById(R.id.ivPlay).performClick();
        // Only a key-down back event is dispatched; it must release the mantra player and show the
        // exit dialog.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(R.raw.gurunanakmantra)).getState());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog);
        assertTrue(dialog.isShowing());
        idle(1000); // the progress loop has stopped
        dialog.findViewById(R.id.btnExit).performClick();
        assertTrue(activity.isFinishing());

        activity = start();
        // The action bar's home item leads to the same exit dialog.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        // Dialog.cancel delivers its cancel message through a handler, so the looper is drained
        // before the listener's finish() can be seen.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionAnswerIsLogged() {
        MainActivity activity = start();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both answers use request code 100; granted is logged first and denied second under the
        // tag "value".
        activity.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals("Permission Granted, Now you can use local drive .", ShadowLog.getLogsForTag("value").get(0).msg);
        assertEquals("Permission Denied, You cannot use local drive .", ShadowLog.getLogsForTag("value").get(1).msg);
    }

    /** Starts the app, and closes it as the system does, returning whether the rate prompt showed. */
    private boolean launchShowsRatePrompt() {
        ActivityController<MainActivity> launch = launch();
        // The rate prompt is an AlertDialog; whether it is the latest dialog right after setup
        // shows whether this launch opened it.
        boolean shown = ShadowDialog.getLatestDialog() instanceof AlertDialog;
        // Closing fully lets the next launch count as a new one.
        launch.pause().stop().destroy();
        idle(1000); // no progress tick reaches the released player
        return shown;
    }

    @Test
    public void ratePromptShowsAfterThreeDaysAndFiveLaunches() throws Exception {
        // AndroidRate keeps one instance a process, bound to the first context; each test is a new
        // app, so it starts without one.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // The field is private and static, so access is opened and it is set to null with no
        // instance.
        singleton.setAccessible(true);
        singleton.set(null, null);
        // The first three launches fall short of both the launch count and the three days.
        for (int launch = 1; launch <= 3; launch++) {
            assertFalse(launchShowsRatePrompt());
        }
        // AndroidRate reads the wall clock through java.util.Date, which Robolectric's clock does
        // not move: three days pass as its install date moved three days back.
        SharedPreferences rate = RuntimeEnvironment.getApplication().getSharedPreferences("androidrate_pref_file", 0);
        long installed = rate.getLong("androidrate_install_date", 0);
        // Pushes the stored install date back by 3 × 86400000 ms, so three days appear to have
        // passed.
        rate.edit().putLong("androidrate_install_date", installed - TimeUnit.DAYS.toMillis(3)).commit();
        assertFalse(launchShowsRatePrompt()); // three days, four launches
        // The fifth launch, with three days passed, shows the prompt.
        assertTrue(launchShowsRatePrompt());
    }

    @Test
    public void formatTimeShowsHoursOnlyWhenThereAreAny() {
        MainActivity activity = start();
        // 65000 ms is 65 s, shown as one minute and two-digit seconds.
        assertEquals("1:05", activity.formatTime(65000));
        // 659999 ms truncates to 659 s, that is 10 minutes 59 seconds, so the leftover 999 ms
        // never round up.
        assertEquals("10:59", activity.formatTime(659999));
        // 3725000 ms is 3725 s, that is one hour, two minutes, five seconds; minutes are not
        // padded when hours show.
        assertEquals("1:2:05", activity.formatTime(3725000));
    }
}
