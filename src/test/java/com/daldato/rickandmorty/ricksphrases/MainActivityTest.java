/*
 * Robolectric tests that drive the phrase screen the way a user would and assert on what the
 * activity shows, plays, asks for and stores. Every test first calls start, which optionally
 * grants storage and then creates and resumes MainActivity. Rows are reached through row, which
 * lays out the whole list so each view holder exists. The ringtone dialog is driven through
 * openRingtoneDialog and choose, and the write-settings app op picks which path a button takes.
 * The current MediaPlayer is read from the activity by reflection, and the @Before hook gives
 * every clip a 60-second length that the playback timing relies on.
 */
package com.daldato.rickandmorty.ricksphrases;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start and null before it, so every test has to call start before any helper that
     * touches the activity or the list.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    /**
     * Runs before each test, so the media length is in place before start lets the activity begin
     * its first clip; 60000 ms is the length that the 61-second idle in tapStopsClipAndPlaysRow
     * runs past.
     */
    @Before
    public void hostKnowsEveryClip() {
        // The host's part: Robolectric plays no audio, so every clip is given a length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private void start(boolean storageGranted) {
        // The grant has to come before setup, because the activity checks storage while it is
        // being created; startWithStorageGrantedAsksNothing depends on this.
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // setup() takes the activity through create, start and resume in one call, so the first
        // clip is already playing when start returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list_rick);
    }

    /** Lays the whole list out, as the screen does between taps, and returns one row. */
    private View row(int position) {
        // Runs any work posted to the main looper, such as adapter updates after a tap, before the
        // list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // A 5000-pixel-tall list lays out all 19 rows (18 phrases plus the trailing one). Only
        // laid-out rows have a view holder; for any other row findViewHolderForAdapterPosition
        // returns null and .itemView would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int position) {
        row(position).performClick();
    }

    private MediaPlayer player() {
        // Reads the private field mPlayer by name, so renaming that field fails these tests only
        // at run time.
        return ReflectionHelpers.getField(activity, "mPlayer");
    }

    private static int imageOf(View row, int id) {
        // Gives the resource id the row's drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean isBold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.item_text)).getTypeface();
        // A row with no typeface counts as plain.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    /** The playing row shows the speaker in bold; an idle row shows the circle in plain text. */
    private void assertPlayingRow(int playing, int idle) {
        // Each row call lays the list out again, so each check sees the state after any pending
        // updates.
        assertEquals(R.drawable.speaker, imageOf(row(playing), R.id.item_check_image));
        assertTrue(isBold(row(playing)));
        assertEquals(R.drawable.circle, imageOf(row(idle), R.id.item_check_image));
        assertFalse(isBold(row(idle)));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private AlertDialog openRingtoneDialog(int position) {
        row(position).findViewById(R.id.ringtone_set).performClick();
        // Takes the most recently shown dialog and assumes it is the support-library AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a dialog button; the dialog handles the click on the main looper. */
    private void choose(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // Sets the write-settings app op for this app's uid. MODE_ALLOWED lets a dialog button
        // change the system sound, and MODE_ERRORED sends it to the settings screen instead.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    private byte[] read(InputStream in) throws IOException {
        // Closes the stream it is given once all of its bytes have been read.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void startListsPhrasesPlaysFirstAndAsksForStorage() {
        start(false);
        String[] names = {"Lick my balls", "Wabba Labba Dub Dub", "Boom Im a pickle", "Prtf...",
                "Flip the pickle Morty", "Flip the pickle over", "I may have", "I'm a pickle",
                "Uhhh.. nay nay", "Pickle Rick!!", "Hit the sack Jack", "Aids", "Shum shum", "Ulala",
                "No jumping", "Ricky Ticky", "Ruger baby", "Tatata"};
        // The extra item is the "More soon..." row after the phrases: 18 names give a count of 19.
        assertEquals(names.length + 1, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(i), R.id.item_text));
        }
        assertTrue(list.findViewHolderForAdapterPosition(names.length) instanceof PickleAdapter.HolderMoreSoon);
        assertEquals("More soon...", text(row(names.length), R.id.item_text));

        // The first phrase plays as soon as the screen starts, with no tap.
        assertEquals(R.raw.lickmyballs, shadowOf(player()).getSourceResId());
        assertTrue(player().isPlaying());
        assertPlayingRow(0, 1);

        // A denial asks again; a denial with "don't ask again" ends the asking.
        ShadowActivity shadow = shadowOf(activity);
        // Robolectric records a runtime permission request as an activity started for a result,
        // with ACTION_REQUEST_PERMISSIONS.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        // With the rationale set to true, a denial counts as a plain refusal. The rationale is set
        // to false at the second denial to stand for "don't ask again".
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        deny(shadow, request);
        Intent again = shadow.getNextStartedActivityForResult().intent;
        assertArrayEquals(asked, again.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        deny(shadow, again);
        // Null means no further request was started after the second denial.
        assertNull(shadow.getNextStartedActivityForResult());
    }

    private static void deny(ShadowActivity shadow, Intent request) {
        // Returns the request the way the permission dialog does: the asked names and a DENIED
        // result for each, under RESULT_OK.
        shadow.receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void startWithStorageGrantedAsksNothing() {
        start(true);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void tapStopsClipAndPlaysRow() {
        start(true);
        MediaPlayer first = player();
        tap(3);
        // END means the first player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(R.raw.fart, shadowOf(player()).getSourceResId());
        assertTrue(player().isPlaying());
        assertPlayingRow(3, 0);

        // A clip that has played to its end is released too when the next row is tapped.
        MediaPlayer finished = player();
        // Sixty-one seconds is past the 60000 ms length from the @Before hook, so the clip
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(finished.isPlaying());
        tap(5);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).getState());
    }

    @Test
    public void everyTenthTapShowsInterstitial() {
        start(true);
        for (int tap = 1; tap <= 20; tap++) {
            int toasts = ShadowToast.shownToastCount();
            tap(1);
            long shown = ShadowLog.getLogsForTag("Ads").stream()
                    .filter(log -> log.msg.equals("interstitial shown: stand-in-interstitial")).count();
            // Maps each tap to its place, 1 to 10, in a round of ten. For example tap 17 gives (16
            // % 10) + 1 = 7, which expects the toast "ad in 3 clicks". Places 7, 8 and 9 count
            // down 3, 2, 1. Every other place must add no toast.
            int inRound = (tap - 1) % 10 + 1;
            if (inRound >= 7 && inRound <= 9) {
                assertEquals("ad in " + (10 - inRound) + " clicks", ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals("tap " + tap, toasts, ShadowToast.shownToastCount());
            }
            if (inRound == 10) {
                // On the tenth tap, the countdown toast left from the ninth is cancelled.
                assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
            }
            // The ad closed after tap 10 was loaded again, so tap 20 shows one too.
            assertEquals("tap " + tap, tap / 10, shown);
        }
    }

    @Test
    public void ringtoneIconPlaysRowAndOpensDialog() {
        start(true);
        AlertDialog dialog = openRingtoneDialog(2);
        assertEquals(R.raw.boompickle, shadowOf(player()).getSourceResId());
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.alert_title), text(dialog.getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));
        // The body string is looked up by its resource name as it stands.
        assertEquals(activity.getString(R.string.aert_body), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // The positive button sets the notification sound and the negative button sets the
        // ringtone; the later tests rely on this mapping.
        assertEquals(activity.getString(R.string.set_notifiction), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.set_ringtone), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void withoutWriteSettingsEitherButtonOpensSettingsScreen() {
        start(true);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        // Opens a fresh dialog for each button, since choosing a button ends the dialog.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            choose(openRingtoneDialog(1), button);
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            // The package URI limits the settings screen to this app's own permission.
            assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        }
        // With the permission off, neither system sound is written and the row's icon stays plain.
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals(R.drawable.ringtone, imageOf(row(1), R.id.ringtone_set));
    }

    @Test
    public void setsRingtoneAndNotificationFromMediaStore() throws IOException {
        start(true);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Negative is the ringtone button.
        choose(openRingtoneDialog(1), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("ringtone set to Wabba Labba Dub Dub", ShadowToast.getTextOfLatestToast());
        choose(openRingtoneDialog(4), AlertDialog.BUTTON_POSITIVE);
        assertEquals("notification set to Flip the pickle Morty", ShadowToast.getTextOfLatestToast());

        // Reads back the defaults that RingtoneManager.setActualDefaultRingtoneUri wrote into the
        // system settings.
        Uri ringtone = Uri.parse(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        Uri notification = Uri.parse(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // The stored entry holds exactly the raw clip's bytes, as copied by the buffer loop in
        // PickleRickUtils.setAsRing.
        assertArrayEquals(read(activity.getResources().openRawResource(R.raw.wabalabadubdub)),
                read(activity.getContentResolver().openInputStream(ringtone)));
        assertArrayEquals(read(activity.getResources().openRawResource(R.raw.flipthepicklemorty)),
                read(activity.getContentResolver().openInputStream(notification)));
        // "title" and "is_ringtone" are the media store columns that setAsRing fills from the
        // phrase name and the chosen button.
        try (Cursor entry = activity.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals("Wabba Labba Dub Dub", entry.getString(entry.getColumnIndexOrThrow("title")));
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow("is_ringtone")));
        }

        // Each row that was set shows the "on" icon; row 0 was never set, so it keeps the plain
        // one.
        assertEquals(R.drawable.ringtoneon, imageOf(row(1), R.id.ringtone_set));
        assertEquals(R.drawable.ringtoneon, imageOf(row(4), R.id.ringtone_set));
        assertEquals(R.drawable.ringtone, imageOf(row(0), R.id.ringtone_set));
    }

    @Test
    public void refusedMediaStoreSetsNothing() {
        start(true);
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Replaces the media provider with one whose insert returns null. That is the case in
        // which PickleRickUtils.setAsRing returns false before any default is set.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        choose(openRingtoneDialog(1), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("no setringtone", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(R.drawable.ringtone, imageOf(row(1), R.id.ringtone_set));
    }

    @Test
    public void leavingScreenStopsPlayback() {
        start(true);
        assertTrue(player().isPlaying());
        // Pausing and then stopping the screen must leave the player no longer playing.
        controller.pause().stop();
        assertFalse(player().isPlaying());
    }
}
