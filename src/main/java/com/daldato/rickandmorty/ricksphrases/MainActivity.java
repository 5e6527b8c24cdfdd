/*
 * Shows a scrolling list of sound clips, plays the tapped clip, and lets the user set a clip as
 * the ringtone or notification sound. onCreate starts loading ads, asks for storage write
 * permission, then builds the clip list, plays the first clip and wires the adapter's callbacks.
 * Each row tap swaps the single MediaPlayer for one holding the chosen clip and advances a counter
 * that shows an interstitial ad on every tenth tap. A tap on a row's ringtone icon opens a dialog
 * whose buttons lead to setRing. On newer systems, setRing first sends the user to grant
 * system-settings write access.
 */
package com.daldato.rickandmorty.ricksphrases;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

/**
 * The type Main activity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int MULTIPLE_PERMISSIONS = 2;
    /**
     * Only one player is kept: each new clip releases the old one before its replacement is
     * created, and onDestroy releases the last one.
     */
    private MediaPlayer mPlayer;
    private RecyclerView recyclerView;
    private PickleAdapter mAdapter;
    private ArrayList<SoundTrack> soundList;
    /**
     * Index in soundList of the clip last played; it starts at 0, matching the adapter's initially
     * highlighted row.
     */
    private int selectedPosition;
    /**
     * Last toast shown, kept so that a newer toast or an ad can cancel it instead of queuing
     * behind it.
     */
    private Toast m_currentToast;

    private InterstitialAd mInterstitialAd;
    /**
     * Row taps since the last interstitial; reset to 0 once it passes 9.
     */
    private int counterAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadAds();

        // android.Manifest is written in full because the package's own Manifest class would
        // otherwise be resolved for the short name.
        int permissionResult = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionResult != PackageManager.PERMISSION_GRANTED){
            // Only the request is made here; the list loads whatever the answer is.
            requestWritePermission();
        }
        // Load list view and set action
        recyclerView = findViewById(R.id.list_rick);
        loadList();
    }

    private void requestWritePermission() {
        String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(this, PERMISSIONS, MULTIPLE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS:
                // A denial asks again with the same code, so the prompt keeps coming back until it
                // is granted or the user chooses not to be asked again. An empty result from an
                // interrupted request is ignored.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    ActivityCompat.requestPermissions(this, permissions, MULTIPLE_PERMISSIONS);
                }
                break;
        }
    }

    private void loadAds() {
        // The first ad is requested at start, and the listener requests a new one after each close
        // or failed load, so another can be ready for the next show.
        MobileAds.initialize(this, getString(R.string.app_unit));
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    private void loadList() {
        prepareSoundData();

        // Needs soundList to be non-empty; the clip at index 0 is the one played at launch.
        mPlayer = MediaPlayer.create(this, soundList.get(0).getSoundId());
        selectedPosition = 0;
        try {
            // The player is stopped if it still plays, and released before it is replaced.
            // Errors are only logged.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.reset();
            mPlayer.release();
            mPlayer = MediaPlayer.create(this, soundList.get(selectedPosition).getSoundId());
            mPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The adapter gets this same list, so the positions its callbacks report index soundList
        // directly.
        mAdapter = new PickleAdapter(soundList);
        mAdapter.clickListener(new OnListClick() {
            @Override
            public void onClick(View v, int position) {
                selectedPosition = position;
                try {
                    // mPlayer may be null only if MediaPlayer.create failed earlier. The old player
                    // is stopped if it still plays, and released before the new clip starts.
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.stop();
                        }
                        mPlayer.reset();
                        mPlayer.release();
                    }
                    mPlayer = MediaPlayer.create(MainActivity.this, soundList.get(position).getSoundId());
                    mPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Worked example: taps 7, 8 and 9 show "ad in 3 clicks", "ad in 2 clicks" and "ad
                // in 1 clicks". Tap 10 makes counterAd 10, so it resets to 0 and the interstitial
                // shows.
                counterAd++;
                if (counterAd > 9) {
                    counterAd = 0;
                    mInterstitialAd.show();
                    // The countdown toast is cancelled so it does not linger over the ad.
                    if (null != m_currentToast) {
                        m_currentToast.cancel();
                    }
                } else if (counterAd > 6 && counterAd < 10) {
                    showToast("ad in " + (10 - counterAd) + " clicks");
                }
            }

            @Override
            public void onRingTone(int selectedItem) {
                // selectedItem is the row whose ringtone icon was tapped; the dialog can be
                // dismissed without choosing.
                showSimpleDialog(MainActivity.this, R.string.alert_title, R.string.aert_body, true, selectedItem);
            }
        });
        // Vertical list using the default add, remove and move animations.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Prepare sound data.
     */
    private void prepareSoundData() {
        // List order is display order. The adapter draws the last entry with its "more" layout and
        // binds none of its data, so that name never appears.
        soundList = new ArrayList<>();
        soundList.add(new SoundTrack( "Lick my balls", R.raw.lickmyballs));
        soundList.add(new SoundTrack( "Wabba Labba Dub Dub", R.raw.wabalabadubdub));
        soundList.add(new SoundTrack( "Boom Im a pickle", R.raw.boompickle));
        soundList.add(new SoundTrack( "Prtf...", R.raw.fart));

        soundList.add(new SoundTrack( "Flip the pickle Morty", R.raw.flipthepicklemorty));
        soundList.add(new SoundTrack( "Flip the pickle over", R.raw.flipthepickleover));
        soundList.add(new SoundTrack( "I may have", R.raw.ifuckeduphere));
        soundList.add(new SoundTrack( "I'm a pickle", R.raw.imapickle));

        soundList.add(new SoundTrack( "Uhhh.. nay nay", R.raw.nananana));
        soundList.add(new SoundTrack( "Pickle Rick!!", R.raw.picklerick));
        soundList.add(new SoundTrack( "Hit the sack Jack", R.raw.hitthesackjack));
        soundList.add(new SoundTrack( "Aids", R.raw.aids));

        soundList.add(new SoundTrack( "Shum shum", R.raw.shumshum));
        soundList.add(new SoundTrack( "Ulala", R.raw.rick_hulala));
        soundList.add(new SoundTrack( "No jumping", R.raw.rick_nojumping));
        soundList.add(new SoundTrack( "Ricky Ticky", R.raw.rick_rickytickytoby));
        soundList.add(new SoundTrack( "Ruger baby", R.raw.rick_ruberbaby));
        soundList.add(new SoundTrack( "Tatata", R.raw.rick_tahtata));
        soundList.add(new SoundTrack( "Shum shum", R.raw.shumshum));
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Playback halts when the activity leaves the screen. The player is released in
            // onDestroy, and nothing plays again until the next row tap.
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded so that a missing player does not throw during teardown.
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    /**
     * Show toast.
     *
     * @param text the text
     */
    void showToast(final String text) {
        // Cancelling first makes a rapid series of messages replace one another rather than stack
        // up for their long durations.
        if (null != m_currentToast) {
            m_currentToast.cancel();
        }
        m_currentToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        m_currentToast.show();
    }

    /**
     * Show dialog simple.
     *
     * @param context            the context
     * @param title              the title
     * @param message            the message
     * @param isCancelable       the is cancelable
     * @param selectedPosition selected item
     */
    public void showSimpleDialog(final Context context, int title, int message, boolean isCancelable, final int selectedPosition) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        if (title != -1) {
            alertDialog.setTitle(title);
        }
        alertDialog.setCancelable(isCancelable);
        // The positive button, labelled for notifications, passes false, and the negative,
        // labelled for ringtones, passes true. Both use the selectedPosition parameter captured
        // here, not the field of the same name.
        alertDialog.setPositiveButton(R.string.set_notifiction, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setRing(false, selectedPosition);
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.set_ringtone, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setRing(true, selectedPosition);
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    private void setRing(boolean isRingtone, int selectedItem) {
        // From Android M on, changing the ringtone needs the system write-settings grant. Without
        // it, the app's page in system settings opens and nothing is set on this pass, so the user
        // must pick the clip again after granting access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ! Settings.System.canWrite(getApplicationContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getApplication().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // setAsRing reports success as a boolean. Only on success does the adapter mark the
            // row, which replaces the previous mark of the same kind.
            if (PickleRickUtils.setAsRing(this, soundList.get(selectedItem).getSoundId(), soundList.get(selectedItem).getName(), isRingtone)) {
                Log.i("RingTone", "Ringtone Set to Resource: " + soundList.get(selectedItem).getName());
                showToast((isRingtone ? "ringtone" : "notification") + " set to " + soundList.get(selectedItem).getName());
                mAdapter.setRingTone(selectedItem, isRingtone);
            } else {
                Log.i("RingTone", "no set");
                // The prefix is joined to the kind with no space, giving for example "no
                // setringtone".
                showToast("no set" + (isRingtone ? "ringtone" : "notification"));
            }
        }
    }
}
