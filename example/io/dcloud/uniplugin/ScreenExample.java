/*
 * Launches DynamicMusicDetailActivity the way Android would, inside a Robolectric test that uses
 * native graphics so the window can be drawn into a bitmap. The provider and
 * ShadowDeviceMediaPlayer's static width, height and track count are set before launch, because
 * the screen's player reads them when it prepares. launch only records an Intent on the calling
 * activity. The test takes that Intent, builds the real screen from it, lets device time pass,
 * reads the views and fields, and writes a PNG.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Does the Android system's part: starts the screen with DynamicMusicDetailActivity.launch for the
 * video given on the command line (system properties file, title; seconds to let it play), prints
 * what the screen shows and saves a picture of it (png). The device's decoder is Robolectric's: it
 * is told the video's length in ms (length), size (width, height) and track count (tracks).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceMediaPlayer.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenExample {

    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            File file = new File(Uri.parse(ReflectionHelpers.getField(dataSource, "dataSource")).getPath());
            // Every existing file gets the same duration; with the default of 185432 ms the
            // total-time label reads 03:05. A path that is not an existing file gets null.
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo(Integer.getInteger("length", 185432), 0) : null;
        });
        ShadowDeviceMediaPlayer.videoWidth = Integer.getInteger("width", 1280);
        ShadowDeviceMediaPlayer.videoHeight = Integer.getInteger("height", 720);
        ShadowDeviceMediaPlayer.tracks = Integer.getInteger("tracks", 1);

        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // title has a default, but file has none, so it is null unless the property is given.
        DynamicMusicDetailActivity.launch(page, System.getProperty("file"), System.getProperty("title", "动态谱"));
        // Robolectric records started activities instead of running them; this returns the Intent
        // that launch built, extras included.
        Intent intent = shadowOf(page).getNextStartedActivity();
        DynamicMusicDetailActivity activity = Robolectric.buildActivity(DynamicMusicDetailActivity.class, intent).setup().get();
        System.out.println("> started: " + intent.getExtras());

        // The opening overlay stays 2 s, then the player prepares and the screen ticks every second.
        for (int i = 0; i < 5 + 2 * Integer.getInteger("seconds", 3); i++) {
            // Each pass sleeps in real time and then moves the device clock by 500 ms, so the
            // default of 3 seconds gives 11 passes, or 5.5 s of device time.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        System.out.println("title:    " + text(activity, R.id.tv_title));
        // mMediaController and url are read straight from the activity's fields.
        System.out.println("playing:  " + activity.mMediaController.isPlaying() + " (url " + activity.url + ")");
        System.out.println("time:     " + text(activity, R.id.act_audio_player_current_play_timeId)
                + " / " + text(activity, R.id.act_audio_player_total_timeId)
                + ", seek bar " + seekBar.getProgress() + " of " + seekBar.getMax());
        System.out.println("labels:   " + text(activity, R.id.tv_tiaoyin) + " | " + text(activity, R.id.tv_ys)
                + " | " + text(activity, R.id.tv_xh_dq));
        System.out.println("overlay:  " + (activity.findViewById(R.id.rel_my_view_bg).getVisibility() == View.VISIBLE ? "shown" : "gone"));
        RadioGroup modes = activity.findViewById(R.id.rg_modes);
        StringBuilder names = new StringBuilder();
        // The cast requires every child of rg_modes to be a TextView; RadioButton is one. The
        // labels are joined with spaces.
        for (int i = 0; i < modes.getChildCount(); i++) {
            names.append(((TextView) modes.getChildAt(i)).getText()).append(' ');
        }
        System.out.println("modes:    " + names);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; real pixels come out only because
        // GraphicsMode is NATIVE.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // png defaults to screen.png, resolved against the working directory.
        File png = new File(System.getProperty("png", "screen.png")).getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("picture:  " + png);
    }

    private static CharSequence text(DynamicMusicDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
