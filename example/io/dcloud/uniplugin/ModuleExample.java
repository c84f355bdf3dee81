/*
 * Drives TestModule the way the uni-app host would, all inside one Robolectric test. It builds an
 * activity and a UniSDKInstance and injects that instance into the module by reflection. It then
 * calls initMusic, play, seek, speed, pitch, track volume, pause and close in that order. Between
 * calls it advances the main looper and real time so the module's timers fire, and after each step
 * it prints the events the page has collected since the last print. The media info provider is
 * installed first because it gives each file its duration, so it must be in place before initMusic
 * runs.
 */
package io.dcloud.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Does the uni-app host's part: makes a page instance on an activity, creates TestModule, calls its
 * methods with options from the command line (system properties accUrl, trackUrl, optionsPath,
 * password, number; length = the ms of a file that is not WAV) and prints every event it fires.
 * Robolectric's media stand-in is told each file's length (WAV files are measured).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceMediaPlayer.class)
public class ModuleExample {
    private UniSDKInstance page;
    /**
     * Index into page.events of the first event not yet printed; print advances it so each event
     * is printed only once.
     */
    private int printed = 0;

    @Test
    public void run() throws Exception {
        // Robolectric asks this provider once per data source; only a path that is an existing
        // file gets a duration, and any other path gets null.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            File file = new File(Uri.parse(source).getPath());
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo(length(file), 0) : null;
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new UniSDKInstance(activity);
        TestModule module = new TestModule();
        // The module's host field is set directly by reflection; after this, the events the module
        // fires land in page.events.
        ReflectionHelpers.setField(module, "mUniSDKInstance", page);

        JSONObject options = new JSONObject();
        options.put("accUrl", System.getProperty("accUrl"));
        options.put("trackUrl", System.getProperty("trackUrl"));
        // optionsPath falls back to a "tracks" folder inside the activity's cache directory.
        options.put("optionsPath", System.getProperty("optionsPath", new File(activity.getCacheDir(), "tracks").getPath()));
        options.put("password", System.getProperty("password", ""));
        // Integer.getInteger falls back to 0 when the "number" property is absent or is not an
        // integer.
        options.put("number", Integer.getInteger("number", 0));
        step("initMusic " + options);
        module.initMusic(options);
        // Prints the events initMusic fired before the first step header appears.
        print();

        step("play");
        module.play();
        run(1500);
        step("seek 1.0 s");
        module.seek(JSONObject.parseObject("{\"time\":1.0}"));
        step("setMusicSpeed 1.25");
        module.setMusicSpeed(JSONObject.parseObject("{\"speed\":1.25}"));
        step("setMusicPitch 2");
        module.setMusicPitch(JSONObject.parseObject("{\"pitch\":2}"));
        step("setAudioTrack: every track unmuted at volume 10");
        // The JSON round trip makes new objects, so changing volume and mute here only edits the
        // copy that is passed to setAudioTrack.
        JSONArray trackVos = JSON.parseArray(JSON.toJSONString(ReflectionHelpers.getStaticField(TestModule.class, "audioTrackVos")));
        for (int i = 0; i < trackVos.size(); i++) {
            trackVos.getJSONObject(i).put("volume", 10);
            trackVos.getJSONObject(i).put("mute", false);
        }
        JSONObject tracks = new JSONObject();
        tracks.put("trackVos", trackVos);
        module.setAudioTrack(tracks);
        step("pause");
        module.pause();
        step("play to the end");
        module.play();
        // The first player's getDuration is the length the provider reported; for a non-WAV file
        // with no length property that is 60000 ms.
        List<?> players = ReflectionHelpers.getStaticField(TestModule.class, "mediaPlayers");
        run(((android.media.MediaPlayer) players.get(0)).getDuration());
        step("close");
        module.close();
        print();
    }

    /**
     * A file that javax.sound can read lasts frameLength * 1000 / frameRate ms, so 441000 frames
     * at 44100 Hz gives 10000 ms; the multiply is done in long to avoid int overflow. Any file it
     * cannot read falls back to the length property, which defaults to 60000.
     */
    private static int length(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        } catch (Exception notWav) {
            return Integer.getInteger("length", 60000);
        }
    }

    /** Lets the device's clock and the module's 500 ms progress timer run for ms. */
    private void run(long ms) throws InterruptedException {
        // Each pass moves the device clock by at most 500 ms, so 1500 ms takes three passes and
        // 1200 ms takes 500, 500 and 200. The real 510 ms sleep lets work on real threads finish
        // before the events are printed.
        for (long left = ms; left > 0; left -= 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(500, left)));
            Thread.sleep(510);
            print();
        }
    }

    private void step(String what) {
        // Flushes the previous step's events first, so each event is printed under the step that
        // caused it.
        print();
        System.out.println("> " + what);
    }

    private void print() {
        while (printed < page.events.size()) {
            System.out.println("  event " + JSON.toJSONString(page.events.get(printed++)));
        }
    }
}
