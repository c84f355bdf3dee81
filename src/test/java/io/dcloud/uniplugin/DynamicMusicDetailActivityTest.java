/*
 * Drives the real player activity under Robolectric, with ShadowDeviceMediaPlayer standing in for
 * the device decoder. Each test builds an intent pointing at a temporary file and registers its
 * duration with the stock shadow. It then opens the screen and advances the main looper until
 * playback reaches a known state. Private objects such as the MediaPlayer and Equalizer are read
 * by reflection, and the shadow's recorded PlaybackParams and selected tracks are checked. The
 * tests also cover the overlay's drag gestures and the four dialogs.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import io.dcloud.uniplugin.utils.FileEncryptAndDecrypt;
import io.dcloud.uniplugin.utils.MyUtil;
import io.dcloud.uniplugin.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** The player screen and its four dialogs, on Robolectric's decoder (ShadowDeviceMediaPlayer). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceMediaPlayer.class)
public class DynamicMusicDetailActivityTest {
    /**
     * 185432 ms is 3 min 5.432 s, shown as "03:05".
     */
    private static final int DURATION = 185432;
    /**
     * Twelve ASCII bytes appended after the XOR-ed data to mark a file as encrypted.
     */
    private static final String MARKER = "file&Encrypt";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<DynamicMusicDetailActivity> controller;
    private DynamicMusicDetailActivity activity;

    @Before
    public void setUp() {
        // The shadow's settings are static, so every test starts from one landscape 1280x720 video
        // with a single track.
        ShadowDeviceMediaPlayer.tracks = 1;
        ShadowDeviceMediaPlayer.videoWidth = 1280;
        ShadowDeviceMediaPlayer.videoHeight = 720;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Walks the activity through its normal teardown; a test that already destroyed it
            // sets controller to null to skip this.
            controller.pause().stop().destroy();
        }
    }

    private Intent intent(File file) {
        // Registers the file with the stock shadow as lasting DURATION ms with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        return new Intent(RuntimeEnvironment.getApplication(), DynamicMusicDetailActivity.class)
                .putExtra("url", file.getPath()).putExtra("title", "Song");
    }

    private Intent intent() throws Exception {
        return intent(tmp.newFile("song.mp4"));
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume, so playback setup has begun when this returns.
        controller = Robolectric.buildActivity(DynamicMusicDetailActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Opens the screen and waits for its first progress tick with a duration. */
    private void start(Intent intent) throws Exception {
        open(intent);
        // The seek bar's max becomes DURATION only once the activity has read the prepared
        // duration.
        waitFor(() -> activity.seekBar.getMax() == DURATION);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls in real time: it idles the main looper, checks the condition and sleeps 10 ms,
        // failing after 20 s.
        long end = System.currentTimeMillis() + 20000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long ms) {
        // Advances the looper's clock by ms and runs everything due, which also moves the shadow
        // player's position during playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaPlayer player() {
        // Reads the controller's private MediaPlayer field by reflection.
        return getField(activity.mMediaController, "mediaPlayer");
    }

    private boolean playing() {
        return player().isPlaying();
    }

    private int position() {
        return player().getCurrentPosition();
    }

    private ShadowDeviceMediaPlayer device() {
        return ShadowDeviceMediaPlayer.of(player());
    }

    private String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private String text(int id) {
        return text(v(id));
    }

    private <T extends View> T v(int id) {
        return activity.findViewById(id);
    }

    private String str(int id) {
        return activity.getString(id);
    }

    private void click(View view) {
        view.performClick();
        idle();
    }

    private Dialog dialog(int button) {
        click(v(button));
        return ShadowDialog.getLatestDialog();
    }

    private List<String> texts(RadioGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(text(group.getChildAt(i)));
        }
        return texts;
    }

    private boolean checked(RadioGroup group, int i) {
        return ((RadioButton) group.getChildAt(i)).isChecked();
    }

    private SeekBar.OnSeekBarChangeListener listener(SeekBar bar) {
        return getField(bar, "mOnSeekBarChangeListener");
    }

    private File encrypted(byte[] plain) throws Exception {
        File file = tmp.newFile("enc.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte b : plain) {
                // XOR with 0xFF flips every bit; the decryption test expects the activity's copy
                // to match plain exactly.
                out.write(b ^ 0xFF);
            }
            out.write(MARKER.getBytes("US-ASCII"));
        }
        return file;
    }

    private void drag(View view, float from, float to) {
        // Coordinates are fractions of the view's width at mid-height; DOWN goes at from, and MOVE
        // and UP at to.
        float w = view.getWidth(), y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // All three events share one timestamp, so this is a drag with no duration; from equal
            // to to makes it a tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (action == MotionEvent.ACTION_DOWN ? from : to) * w, y, 0));
        }
        idle();
    }

    private void assertPitch(int semitones) {
        // Pitch is the frequency ratio 2^(semitones/12), e.g. 2 semitones gives about 1.1225.
        assertEquals(Math.pow(2, semitones / 12.0), device().params().getPitch(), 1e-4);
    }

    @Test
    public void opensLoadingThenPlaysWithProgress() throws Exception {
        File file = tmp.newFile("song.mp4");
        open(intent(file));
        Dialog loading = ShadowDialog.getLatestDialog();
        // A progress dialog is showing while the media is still preparing.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertEquals("Song", text(R.id.tv_title));
        waitFor(() -> activity.seekBar.getMax() == DURATION);
        assertFalse(loading.isShowing());
        assertTrue(playing());
        assertEquals(DataSource.toDataSource(file.getPath()), device().getDataSource());
        assertEquals("03:05", text(R.id.act_audio_player_total_timeId));
        // Five seconds of looper time hides the overlay background and moves playback about 5000
        // ms.
        idle(5000);
        assertEquals(View.GONE, v(R.id.rel_my_view_bg).getVisibility());
        waitFor(() -> activity.seekBar.getProgress() >= 5000);
        // The bar may lag the player by up to one progress tick, hence the 100 ms tolerance.
        assertEquals(position(), activity.seekBar.getProgress(), 100);
        assertEquals(MyUtil.getTimeStr(activity.seekBar.getProgress()), text(R.id.act_audio_player_current_play_timeId));
    }

    @Test
    public void encryptedFilePlaysThroughDecryptedCopy() throws Exception {
        byte[] plain = new byte[3000];
        new Random(7).nextBytes(plain);
        // The decrypted copy's path is not known in advance, so every data source is given the
        // same duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        start(intent(encrypted(plain)));
        File copy = new File(activity.url);
        // Playback uses a decrypted copy in the cache directory, held in activity.url.
        assertEquals(activity.getCacheDir(), copy.getParentFile());
        assertArrayEquals(plain, Files.readAllBytes(copy.toPath()));
        assertEquals(DataSource.toDataSource(copy.getPath()), device().getDataSource());
        assertTrue(playing());
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity deletes the decrypted copy.
        assertFalse(copy.exists());
    }

    @Test
    public void playButtonPausesAndResumes() throws Exception {
        start(intent());
        click(v(R.id.iv_play));
        assertFalse(activity.isPlay || playing());
        click(v(R.id.iv_play));
        assertTrue(activity.isPlay && playing());
    }

    @Test
    public void seekBarAndVideoDragSeekAndTapTogglesPanel() throws Exception {
        start(intent());
        SeekBar bar = activity.seekBar;
        bar.setProgress(60000);
        // Setting progress from code fires no stop-tracking callback, so the test calls the
        // listener directly to seek.
        listener(bar).onStopTrackingTouch(bar);
        idle();
        assertEquals(60000, position(), 100);
        assertEquals("01:00", text(R.id.act_audio_player_current_play_timeId));

        View view = v(R.id.view);
        // From 0.25 to 0.75 of the width is half the width, so seekByDrag adds DURATION / 2 to the
        // 60000 ms position.
        drag(view, 0.25f, 0.75f);
        assertEquals(60000 + DURATION / 2, position(), 100);
        assertEquals(60000 + DURATION / 2, bar.getProgress(), 100);

        // A zero-length drag is a tap, and each tap toggles the right-hand panel.
        drag(view, 0.5f, 0.5f);
        assertEquals(View.GONE, v(R.id.right_lin).getVisibility());
        drag(view, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, v(R.id.right_lin).getVisibility());
    }

    @Test
    public void endRewindsAndStaysPausedUnlessLoopIsOn() throws Exception {
        start(intent());
        activity.mMediaController.seekTo(DURATION - 500);
        // Completion fires 500 ms after this seek; with looping off the player rewinds to 0 and
        // stays paused.
        idle(600);
        assertFalse(playing());
        assertEquals(0, position());
        idle(2000);
        assertFalse(playing());

        click(v(R.id.lin_xh_dq));
        assertEquals(str(R.string.p_xh), text(R.id.tv_xh_dq));
        click(v(R.id.iv_play));
        activity.mMediaController.seekTo(DURATION - 500);
        // With looping on, the player is still paused at 0 after 1400 ms but playing again by 1600
        // ms.
        idle(1400);
        assertFalse(playing());
        assertEquals(0, position());
        idle(200);
        assertTrue(playing());
    }

    @Test
    public void fullScreenTurnsLandscapeAndBackKeyFinishes() throws Exception {
        start(intent());
        click(v(R.id.exo_player_enter_fullscreen));
        // Entering full screen forces landscape and hides the wrapper and control bar; back then
        // finishes the activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, v(R.id.wrapper).getVisibility());
        assertEquals(View.GONE, v(R.id.lin_control).getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationSwitchesLayoutAndBackButtonReturnsToPortrait() throws Exception {
        start(intent());
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A rotation alone switches to the landscape layout, and lin_back asks for portrait
        // instead of finishing.
        controller.configurationChange(land);
        assertEquals(View.GONE, v(R.id.wrapper).getVisibility());
        click(v(R.id.lin_back));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void portraitVideoRefusesFullScreen() throws Exception {
        // A portrait-shaped video (720x1280) makes the full-screen button show a toast and keeps
        // the sensor-portrait request.
        ShadowDeviceMediaPlayer.videoWidth = 720;
        ShadowDeviceMediaPlayer.videoHeight = 1280;
        start(intent());
        click(v(R.id.exo_player_enter_fullscreen));
        assertEquals(str(R.string.hsp_qh_no), ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void trackListNamesModesAndCheckSelectsTrack() throws Exception {
        // Four tracks are track 0 (video) plus three audio tracks, one per mode button.
        ShadowDeviceMediaPlayer.tracks = 4;
        start(intent().putExtra("trackList", "[\"a\",\"b\",\"c\"]"));
        RadioGroup modes = v(R.id.rg_modes);
        assertEquals(Arrays.asList("a", "b", "c"), texts(modes));
        assertTrue(checked(modes, 0));
        // Opening selects audio track 1, the first mode; checking the third mode then selects
        // track 3.
        assertEquals(Arrays.asList(1), device().selectedTracks);
        click(modes.getChildAt(2));
        assertEquals(Arrays.asList(1, 3), device().selectedTracks);
    }

    @Test
    public void modesWithoutTrackListGetDefaultNames() throws Exception {
        ShadowDeviceMediaPlayer.tracks = 4;
        start(intent());
        // With no trackList extra, the three modes get the localized default names.
        assertEquals(Arrays.asList(str(R.string.acc1), str(R.string.sf), str(R.string.cp)), texts(v(R.id.rg_modes)));
    }

    @Test
    public void leavingPausesAndComingBackResumesThere() throws Exception {
        start(intent());
        idle(3000);
        // Pause and stop pause playback; after 5 s away, restart and resume continue from the kept
        // position.
        controller.pause().stop();
        assertFalse(playing());
        int kept = position();
        idle(5000);
        controller.restart().resume();
        idle();
        assertTrue(playing());
        assertEquals(kept, position(), 100);
    }

    @Test
    public void keyAndShiftExtrasSetLabelAndPitch() throws Exception {
        start(intent().putExtra("old_pitch", "C").putExtra("pitch", 2));
        // Two semitones up from C is D, two steps on in the circle of keys.
        assertEquals(str(R.string.tiaoy) + "D", text(R.id.tv_tiaoyin));
        assertPitch(2);
    }

    @Test
    public void timeLabelsCircleOfKeysAndEncryptionMarker() throws Exception {
        assertEquals("00:00", MyUtil.getTimeStr(0));
        // Times are cut to whole seconds, so 999 ms is still "00:00".
        assertEquals("00:00", MyUtil.getTimeStr(999));
        assertEquals("03:05", MyUtil.getTimeStr(185432));
        String[] keys = {"A", "#A/bB", "B", "C", "#C/bD", "D", "bE/#D", "E", "F", "bG/#F", "G", "bA/#G"};
        // Start index 10 wraps past the end: 10, 11, 0, 1, 2, 3.
        assertArrayEquals(new String[]{"G", "bA/#G", "A", "#A/bB", "B", "C"}, Utils.getCircularArray(keys, 10, 3));
        // The last 13 bytes are one data byte followed by the 12-byte marker, so the marker is
        // found at index 1.
        assertEquals(1, FileEncryptAndDecrypt.readFileLastByte(encrypted(new byte[100]), 13).indexOf(MARKER));
        // A file of zeros has no marker in its tail.
        assertEquals(-1, FileEncryptAndDecrypt.readFileLastByte(Files.write(tmp.newFile().toPath(), new byte[100]).toFile(), 13).indexOf(MARKER));
    }

    @Test
    public void tiaoyinDialogTransposesAndRestoresOriginal() throws Exception {
        start(intent().putExtra("old_pitch", "C"));
        Dialog dialog = dialog(R.id.lin_tiaoyin);
        RadioGroup shifts = dialog.findViewById(R.id.rg_tiaoyin);
        // Key C yields G..C for shifts -5..0 and #C/bD..bG/#F for 1..6, so shift 0 is checked at
        // index 5.
        assertEquals(Arrays.asList("G", "bA/#G", "A", "#A/bB", "B", "C", "#C/bD", "D", "bE/#D", "E", "F", "bG/#F"), texts(shifts));
        assertTrue(checked(shifts, 5));
        click(shifts.getChildAt(0));
        assertFalse(dialog.isShowing());
        assertEquals(-5, activity.pitchSemi);
        assertEquals(str(R.string.tiaoy) + "G", text(R.id.tv_tiaoyin));
        assertPitch(-5);

        dialog = dialog(R.id.lin_tiaoyin);
        // The dialog reopens with the previous choice (shift -5, index 0) checked.
        assertTrue(checked(dialog.findViewById(R.id.rg_tiaoyin), 0));
        // With no pitch extra the original shift is 0, so the original button goes back to C.
        click(dialog.findViewById(R.id.btn_original));
        assertEquals(0, activity.pitchSemi);
        assertEquals(str(R.string.tiaoy) + "C", text(R.id.tv_tiaoyin));
        assertPitch(0);
    }

    @Test
    public void speedDialogSetsSpeedKeepingPitch() throws Exception {
        // A starting shift of 2 checks that changing speed leaves pitch alone.
        start(intent().putExtra("pitch", 2));
        Dialog dialog = dialog(R.id.lin_sudu);
        RadioGroup speeds = dialog.findViewById(R.id.rg_speed);
        assertEquals(Arrays.asList("0.5", "0.75", "1.0", "1.25", "1.5"), texts(speeds));
        assertTrue(checked(speeds, 2));
        click(speeds.getChildAt(4));
        assertFalse(dialog.isShowing());
        assertEquals(1.5f, device().params().getSpeed(), 1e-4);
        assertPitch(2);
        // The label shows the chosen speed; choosing 1.0 shows a separate "normal" text instead.
        assertEquals(str(R.string.yinsu) + "1.5", text(R.id.tv_ys));

        speeds = dialog(R.id.lin_sudu).findViewById(R.id.rg_speed);
        assertTrue(checked(speeds, 4));
        click(speeds.getChildAt(2));
        assertEquals(1f, device().params().getSpeed(), 1e-4);
        assertEquals(str(R.string.yinsu_zc), text(R.id.tv_ys));
    }

    private void assertBands(int... millibels) {
        // Band levels are in millibels; 100 mB is 1 dB.
        Equalizer equalizer = getField(activity, "mEqualizer");
        for (short i = 0; i < 5; i++) {
            assertEquals(millibels[i], equalizer.getBandLevel(i));
        }
    }

    @Test
    public void equalizerDialogAppliesPresetsBandsAndKeepsThem() throws Exception {
        start(intent());
        Dialog dialog = dialog(R.id.lin_jhq);
        RadioGroup presets = dialog.findViewById(R.id.rg_presets);
        assertEquals(9, presets.getChildCount());
        click(presets.getChildAt(3));
        // Preset 3's band 2 is 400 mB = 4 dB, shown as progress 19, so progress is dB + 15.
        assertBands(1200, 0, 400, 800, 200);
        SeekBar band = dialog.findViewById(R.id.sb_band_2);
        assertEquals(19, band.getProgress());
        band.setProgress(5);
        // setProgress from code reports fromUser = false and changes no band.
        assertBands(1200, 0, 400, 800, 200);
        listener(band).onProgressChanged(band, 5, true);
        // A user change to 5 sets band 2 to 5 - 15 = -10 dB, i.e. -1000 mB.
        assertBands(1200, 0, -1000, 800, 200);
        Object first = getField(activity, "mEqualizer");
        dialog.dismiss();
        // Dismissing stores the five levels as comma-separated dB values.
        assertEquals("12,0,-10,8,2", getField(activity, "equalizer"));

        dialog = dialog(R.id.lin_jhq);
        // Reopening makes a new Equalizer but reapplies the stored levels, and the bar shows them
        // again.
        assertNotSame(first, getField(activity, "mEqualizer"));
        assertBands(1200, 0, -1000, 800, 200);
        assertEquals(5, ((SeekBar) dialog.findViewById(R.id.sb_band_2)).getProgress());
    }

    /** Where the paused player, put at 1234 ms, is after the A-B check of {@code progress}. */
    private int positionAfterRefresh(long progress) {
        // Pausing first keeps the position at exactly 1234 for the check.
        activity.mMediaController.pause();
        device().setCurrentPosition(1234);
        activity.refreshTime(progress);
        idle();
        return position();
    }

    @Test
    public void abDialogSetsAndCancelsTheLoopRefreshTimeKeeps() throws Exception {
        start(intent());
        Dialog dialog = dialog(R.id.lin_ab);
        // Opening the A-B dialog pauses playback.
        assertFalse(playing());
        SeekBar a = dialog.findViewById(R.id.sb_a), b = dialog.findViewById(R.id.sb_b);
        a.setProgress(30000);
        b.setProgress(60000);
        assertEquals("00:30", text(dialog.findViewById(R.id.tv_a)));
        assertEquals("01:00", text(dialog.findViewById(R.id.tv_b)));
        // Starting the loop stores A and B as progressLow/High and plays from A.
        click(dialog.findViewById(R.id.btn_ab_start));
        assertEquals(30000, activity.progressLow);
        assertEquals(60000, activity.progressHigh);
        assertTrue(playing());
        assertEquals(30000, position(), 100);

        // Progress past B (61000) and 15 s before A (15000) both jump to A. A progress 5 s before
        // A (25000) leaves the player at 1234.
        assertEquals(30000, positionAfterRefresh(61000));
        assertEquals(30000, positionAfterRefresh(15000));
        assertEquals(1234, positionAfterRefresh(25000));

        dialog = dialog(R.id.lin_ab);
        assertEquals(30000, ((SeekBar) dialog.findViewById(R.id.sb_a)).getProgress());
        click(dialog.findViewById(R.id.btn_ab_cancel));
        assertEquals(0, activity.progressLow);
        assertEquals(0, activity.progressHigh);
        // After cancelling, both bounds are 0 and no progress moves the player.
        assertEquals(1234, positionAfterRefresh(61000));
    }
}
