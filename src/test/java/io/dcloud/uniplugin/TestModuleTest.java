/*
 * Runs TestModule under Robolectric the way the uni-app host would: each test builds an Activity,
 * wraps it in a page instance and injects that page into the module, then calls the module's page
 * methods and checks the events the page recorded and the state of the module's players. Track
 * files are empty files whose lengths are registered with the shadow media player, and the zip
 * helper also registers the paths the unzip will create. Events are found by their "what" code,
 * and players are read from the module's static list, so every test ends with close.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uniplugin.entity.AudioTrackVo;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Each job of TestModule, called as the uni-app host calls it, with the stand-in host page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceMediaPlayer.class)
public class TestModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private UniSDKInstance page;
    private TestModule module;
    private File acc;
    private File out;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new UniSDKInstance(activity);
        module = new TestModule();
        // The host sets this field before it calls any module method; reflection reaches the
        // protected field inherited from UniModule, so every event the module fires lands in
        // page.events.
        ReflectionHelpers.setField(module, "mUniSDKInstance", page);
        acc = media("acc.mp3", 3000);
        // Not created here: initMusic gets it as optionsPath and unzips into it, and only the test
        // that leaves a file there makes the folder first.
        out = new File(tmp.getRoot(), "tracks");
    }

    @After
    public void tearDown() {
        // The players live in a static list shared by every TestModule, so without close one
        // test's players would still be in that list when the next test reads players().
        module.close();
    }

    /** Tells the device's decoder the file's length. */
    private File known(File file, int ms) {
        // Robolectric's shadow player rejects a data source it has no media info for, and these
        // files are empty, so this registration is the only source of their length; the 0 is the
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return file;
    }

    private File media(String name, int ms) throws Exception {
        File file = new File(tmp.getRoot(), name);
        new FileOutputStream(file).close();
        return known(file, ms);
    }

    /** A password zip of the given track files, whose unzipped copies in out/ the decoder knows. */
    private String zip(String... names) throws Exception {
        List<File> files = new ArrayList<>();
        for (String name : names) {
            files.add(media(name, 5000));
            // Registers the extracted copy's path before the unzip creates it, because the players
            // are given the copies in out/, not the files zipped here.
            known(new File(out, name), 5000);
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        File zip = new File(tmp.getRoot(), "tracks.zip");
        new ZipFile(zip, "secret".toCharArray()).addFiles(files, parameters);
        return zip.getPath();
    }

    private JSONObject options(String accUrl, String trackUrl, int number) {
        JSONObject options = new JSONObject();
        options.put("accUrl", accUrl);
        options.put("trackUrl", trackUrl);
        options.put("optionsPath", out.getPath());
        options.put("password", "secret");
        options.put("number", number);
        return options;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> event(int what) {
        // Copied first because the module may fire events from another thread during the search,
        // and iterating the synchronized list directly could then fail. The first event with a
        // matching code wins, and null means none has fired yet, which the progress wait and the
        // completion check rely on.
        for (Map<String, Object> fired : new ArrayList<>(page.events)) {
            Map<String, Object> data = (Map<String, Object>) fired.get("data");
            if (Integer.valueOf(what).equals(data.get("what"))) {
                return data;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<MediaPlayer> players() {
        return (List<MediaPlayer>) ReflectionHelpers.getStaticField(TestModule.class, "mediaPlayers");
    }

    private void idle(long ms) {
        // Advances the paused main looper's clock and runs what falls due, which moves the shadow
        // players' positions forward and fires their completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void gotoNativePageFiresTestEvent() {
        module.gotoNativePage();
        assertEquals("TestEvent", page.events.get(0).get("event"));
        assertEquals("11222", ((Map<?, ?>) page.events.get(0).get("data")).get("key"));
    }

    @Test(timeout = 60000)
    public void initMusicUnzipsTracksBehindTheAccompaniment() throws Exception {
        String zip = zip("t1.mp3", "t2.mp3");
        // A second initMusic without close replaces the earlier tracks and releases their players.
        module.initMusic(options(acc.getPath(), null, 0));
        MediaPlayer earlier = players().get(0);
        page.events.clear();
        // A file left in the folder does not keep initMusic waiting.
        out.mkdirs();
        // old.mp3 gets a known length like the tracks, so a player is made for it as well, and it
        // becomes the fourth track counted below.
        known(new File(out, "old.mp3"), 5000).createNewFile();
        module.initMusic(options(acc.getPath(), zip, 2));
        assertEquals(ShadowMediaPlayer.State.END, ShadowDeviceMediaPlayer.of(earlier).getState());

        Map<String, Object> init = event(1);
        assertEquals(200, init.get("code"));
        // The accompaniment's 3000 ms, sent as whole seconds in a string.
        assertEquals("3", init.get("setduration"));
        List<?> tracks = (List<?>) init.get("trackVos");
        // Four: the accompaniment, t1 and t2, and old.mp3, which sits in the same folder although
        // number is 2.
        assertEquals(4, tracks.size());
        AudioTrackVo first = (AudioTrackVo) tracks.get(0);
        assertEquals(acc.getPath(), first.getPath());
        assertFalse(first.isMute());
        assertEquals(15, first.getVolume());
        for (Object track : tracks.subList(1, 4)) {
            assertTrue(((AudioTrackVo) track).isMute());
            assertTrue(new File(((AudioTrackVo) track).getPath()).getParentFile().equals(out));
        }
        assertEquals(4, players().size());
    }

    @Test
    public void initMusicWithoutZipHasOneTrack() {
        module.initMusic(options(acc.getPath(), null, 0));
        assertEquals(200, event(1).get("code"));
        assertEquals(1, ((List<?>) event(1).get("trackVos")).size());
    }

    @Test(timeout = 60000)
    public void initMusicAnswers201WhenTheAccompanimentOrTheZipFails() throws Exception {
        // none.mp3 neither exists nor has a registered length, so its player has no media to load.
        module.initMusic(options(new File(tmp.getRoot(), "none.mp3").getPath(), null, 0));
        assertEquals(201, event(1).get("code"));
        page.events.clear();
        JSONObject options = options(acc.getPath(), zip("t1.mp3"), 1);
        // With a wrong password the unzip fails and ZipManager reports false, and the module must
        // still answer.
        options.put("password", "wrong");
        long start = System.currentTimeMillis();
        module.initMusic(options);
        assertEquals(201, event(1).get("code"));
        // The timeout interrupts a waiting initMusic, which then answers 201 too.
        assertTrue(System.currentTimeMillis() - start < 30000);
    }

    @Test
    public void playStartsAllTracksReportsProgressAndCompletion() throws Exception {
        module.initMusic(options(acc.getPath(), zip("t1.mp3"), 1));
        module.play();
        assertNotNull(event(2));
        for (MediaPlayer player : players()) {
            assertTrue(player.isPlaying());
        }
        idle(1000);
        page.events.clear();
        long until = System.currentTimeMillis() + 5000;
        // Progress arrives from another thread in real time, so this polls for up to five seconds
        // instead of idling the looper.
        while (event(4) == null && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertTrue((Float) event(4).get("setaudiotime") >= 1f);
        assertEquals(null, event(9));
        // 2.5 s more brings the clock to 3.5 s, past the 3 s accompaniment but short of the 5 s
        // track, so the completion event follows the accompaniment's end.
        idle(2500);
        assertNotNull(event(9));
    }

    @Test
    public void pauseSeekSpeedAndPitchReachEveryPlayer() throws Exception {
        module.initMusic(options(acc.getPath(), zip("t1.mp3"), 1));
        module.play();
        module.pause();
        assertNotNull(event(3));
        module.seek(JSONObject.parseObject("{\"time\":1.5}"));
        // Lets the seek's completion run on the main looper before event 5 is looked up.
        idle(10);
        assertNotNull(event(5));
        module.setMusicSpeed(JSONObject.parseObject("{\"speed\":1.5}"));
        assertEquals(1.5f, event(6).get("speed"));
        module.setMusicPitch(JSONObject.parseObject("{\"pitch\":7}"));
        assertEquals(7f, event(7).get("pitch"));
        for (MediaPlayer player : players()) {
            // The seek's 1.5 s reaches every player as 1500 ms, and each one is playing again even
            // though pause came first.
            assertEquals(1500, player.getCurrentPosition());
            assertTrue(player.isPlaying());
            assertEquals(1.5f, ShadowDeviceMediaPlayer.of(player).params().getSpeed(), 1e-4);
            // 2^(7/12)
            assertEquals(1.4983f, ShadowDeviceMediaPlayer.of(player).params().getPitch(), 1e-3);
        }
    }

    @Test
    public void setAudioTrackMapsVolumeStepsAndMutes() throws Exception {
        module.initMusic(options(acc.getPath(), zip("t1.mp3", "t2.mp3"), 2));
        JSONArray trackVos = new JSONArray();
        for (Object[] track : Arrays.asList(new Object[]{6, false}, new Object[]{15, false}, new Object[]{15, true})) {
            JSONObject vo = new JSONObject();
            vo.put("path", "p");
            vo.put("volume", track[0]);
            vo.put("mute", track[1]);
            trackVos.add(vo);
        }
        JSONObject options = new JSONObject();
        options.put("trackVos", trackVos);
        module.setAudioTrack(options);

        assertNotNull(event(8));
        // The volume is divided by 15, so 6 gives 6/15 = 0.4 and 15 gives 1.0, while mute gives 0
        // whatever the volume; the i-th entry goes to the i-th player, the accompaniment first.
        float[] expected = {0.4f, 1f, 0f};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ShadowDeviceMediaPlayer.of(players().get(i)).getLeftVolume(), 1e-4);
        }
    }

    @Test
    public void closeReleasesPlayersAndClearsTracks() throws Exception {
        module.initMusic(options(acc.getPath(), zip("t1.mp3"), 1));
        // Copied because close empties the static list, as the last assertion checks.
        List<MediaPlayer> players = new ArrayList<>(players());
        module.close();
        assertNotNull(event(10));
        assertEquals(ShadowMediaPlayer.State.END, ShadowDeviceMediaPlayer.of(players.get(0)).getState());
        assertTrue(players().isEmpty());
    }
}
