package com.calsafen.gdgurunanakmantra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void decoder() {
        // The device's decoder is the host's part: every sound lasts 65 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    @Test
    public void startShowsTheScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getSupportActionBar());
        Spinner repeat = activity.findViewById(R.id.spinnerRepeat);
        Spinner music = activity.findViewById(R.id.spiinerMusic);
        assertEquals(activity.getResources().getStringArray(R.array.array_replay).length, repeat.getCount());
        assertEquals(activity.getResources().getStringArray(R.array.bg_music).length, music.getCount());
        FrameLayout ads = activity.findViewById(R.id.adView_container);
        assertTrue(ads.getChildAt(0) instanceof AdView);
    }
}
