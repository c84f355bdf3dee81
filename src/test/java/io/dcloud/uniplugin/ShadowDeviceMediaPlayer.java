/*
 * Fills in the device-side MediaPlayer behaviour the stock shadow does not model, for the activity
 * tests. It keeps the last PlaybackParams set and builds track info from the static track count.
 * It records every selectTrack call and, when a video size is configured, reports that size just
 * before the prepared callback. Tests read this state through of(player).
 */
package io.dcloud.uniplugin;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's part under Robolectric, beside its stock ShadowMediaPlayer: remembers PlaybackParams,
 * reports the media's tracks and video size, and records the tracks selected.
 */
@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    /** Tracks each media holds (track 0 the video), and its video size; set by the test or example. */
    public static int tracks = 0;
    /**
     * A width of 0 suppresses the size callback entirely.
     */
    public static int videoWidth = 0;
    public static int videoHeight = 0;

    /**
     * Track indices in the order selectTrack was called, duplicates included.
     */
    public final List<Integer> selectedTracks = new ArrayList<>();
    /**
     * Starts at normal speed and pitch, so an activity that never sets params reads 1.0 for both.
     */
    private PlaybackParams params = new PlaybackParams().setSpeed(1f).setPitch(1f);
    private MediaPlayer.OnVideoSizeChangedListener sizeListener;
    @RealObject
    private MediaPlayer real;

    public static ShadowDeviceMediaPlayer of(MediaPlayer player) {
        return (ShadowDeviceMediaPlayer) Shadow.extract(player);
    }

    public PlaybackParams params() {
        return params;
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        // Returns a fresh copy, so a caller editing the result does not change the stored params
        // until it calls setPlaybackParams.
        return new PlaybackParams().setSpeed(params.getSpeed()).setPitch(params.getPitch());
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }

    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] infos = new MediaPlayer.TrackInfo[tracks];
        for (int i = 0; i < tracks; i++) {
            int type = i == 0 ? MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO : MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
            // TrackInfo has no public constructor, so the (type, MediaFormat) one is called by
            // reflection; index 0 is video and the rest are audio.
            infos[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                    ReflectionHelpers.ClassParameter.from(int.class, type),
                    ReflectionHelpers.ClassParameter.from(MediaFormat.class, new MediaFormat()));
        }
        return infos;
    }

    @Implementation
    protected void selectTrack(int index) {
        selectedTracks.add(index);
    }

    @Implementation
    protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    @Override
    public void invokePreparedListener() {
        // The size goes out before the prepared callback, with the real MediaPlayer as its source,
        // so the activity knows the video's shape when preparation finishes.
        if (sizeListener != null && videoWidth > 0) {
            sizeListener.onVideoSizeChanged(real, videoWidth, videoHeight);
        }
        super.invokePreparedListener();
    }
}
