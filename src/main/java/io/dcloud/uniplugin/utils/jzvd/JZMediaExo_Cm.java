/*
 * Plays a Jzvd_Cm's url through android.media.MediaPlayer. prepare builds a new player, wires its
 * completion and video-size callbacks back to the view and starts asynchronous preparation.
 * onPrepared then marks the player prepared and starts playback at once. Until that happens, and
 * after release, control calls are skipped and queries return 0 or false, so the view can call
 * them at any moment. The surface may arrive before or after prepare; it is stored and applied in
 * either order.
 */
package io.dcloud.uniplugin.utils.jzvd;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.Surface;

/**
 * 媒体层实现：基于 android.media.MediaPlayer（ExoPlayer 不可用，名字保留）
 */
public class JZMediaExo_Cm extends JZMediaInterface_Cm {

    private MediaPlayer mediaPlayer;
    // 准备完成前（以及释放后）不调用播放器的其它方法
    private boolean prepared = false;
    private Surface surface;

    public JZMediaExo_Cm(Jzvd_Cm jzvd) {
        super(jzvd);
    }

    @Override
    public void prepare() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A player that was released and replaced while preparing can still call back;
                    // comparing it with the current field drops those stale callbacks.
                    if (mediaPlayer != mp) {
                        return;//已释放
                    }
                    prepared = true;
                    mp.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Forwards to the view, which posts message 1 to its handler.
                    jzvd.onCompletion();
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    //尺寸已知时才通知
                    if (width > 0 && height > 0) {
                        jzvd.onVideoSizeKnown(width, height);
                    }
                }
            });
            String url = jzvd.url;
            // http and https urls go through Context and Uri; anything else is passed as a file
            // path.
            if (url.startsWith("http")) {
                mediaPlayer.setDataSource(jzvd.getContext(), Uri.parse(url));
            } else {
                mediaPlayer.setDataSource(url);
            }
            // If setSurface ran before prepare, the stored surface is applied here.
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            // prepareAsync returns at once; the prepared callback fires later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // 包一层，消息里带上原异常类名（界面按 "IllegalArgumentException" 判断）
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // The surface is stored even when there is no player yet, so the next prepare can pick it
        // up.
        this.surface = surface;
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void start() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (prepared) {
            mediaPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(long time) {
        if (prepared) {
            // The cast to int keeps only the low 32 bits of time.
            mediaPlayer.seekTo((int) time);
        }
    }

    @Override
    public void release() {
        // prepared is cleared and the field set to null before release, so any call made during or
        // after release finds no player.
        prepared = false;
        if (mediaPlayer != null) {
            MediaPlayer mp = mediaPlayer;
            mediaPlayer = null;
            mp.release();
        }
    }

    @Override
    public long getCurrentPosition() {
        if (!prepared) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        if (!prepared) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (prepared) {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public void setPitch(float pitch, float speed) {
        if (!prepared) {
            return;
        }
        // Pitch and speed always go together in one PlaybackParams; pitch 1.0 with speed 1.25
        // plays faster at the same pitch.
        PlaybackParams params = new PlaybackParams();
        params.setPitch(pitch);
        params.setSpeed(speed);
        mediaPlayer.setPlaybackParams(params);
    }

    @Override
    public int getAudioSessionId() {
        // The session id needs only a created player, not a prepared one, so it can be read during
        // preparation.
        if (mediaPlayer == null) {
            return 0;
        }
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public int getTrackInfos() {
        if (!prepared) {
            return 0;
        }
        // Counts every track the player reports, whatever its type.
        return mediaPlayer.getTrackInfo().length;
    }

    @Override
    public void selectTrack(int track) {
        if (prepared) {
            // track is an index into the array that getTrackInfo returns.
            mediaPlayer.selectTrack(track);
        }
    }
}
