/*
 * Plays one dynamic score video, from a URL or from a local file that may be stored encrypted, and
 * adds practice controls on top of it: key shift, speed, a five-band equalizer, A-B looping,
 * loop-or-stop at the end, and switching between audio tracks. onCreate reads the intent extras,
 * and init decrypts a local file on a worker thread when needed. playVideo then binds the player,
 * hands mHandler to the player view and myView, and starts a once-a-second timer; the timer drives
 * the progress bar and does a one-time setup once a duration is known. Nearly every control goes
 * through mMediaController, which stays null until playVideo runs. The orientation and tap
 * handlers flip isShu, isShuVideo and isOnclick together to pick the layout, and the equalizer
 * setters act only after setVisualizerAndEqualizer has created the Equalizer.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.util.Log;

import io.dcloud.uniplugin.base.XActivity;
import io.dcloud.uniplugin.entity.SongEqualizer;
import io.dcloud.uniplugin.entity.TiaoyinVo;
import io.dcloud.uniplugin.utils.AnimationUtil;
import io.dcloud.uniplugin.utils.AnimationUtils;
import io.dcloud.uniplugin.utils.FileEncryptAndDecrypt;
import io.dcloud.uniplugin.utils.MyUtil;
import io.dcloud.uniplugin.utils.ToastUtil;
import io.dcloud.uniplugin.utils.Utils;
import io.dcloud.uniplugin.utils.jzvd.JZMediaExo_Cm;
import io.dcloud.uniplugin.utils.jzvd.JZMediaInterface_Cm;
import io.dcloud.uniplugin.utils.jzvd.JzvdStd_Cm;
import io.dcloud.uniplugin.utils.jzvd.Jzvd_Cm;
import io.dcloud.uniplugin.view.AbDialog;
import io.dcloud.uniplugin.view.EqualizerSetDialog;
import io.dcloud.uniplugin.view.MyView;
import io.dcloud.uniplugin.view.SpeedDialog;
import io.dcloud.uniplugin.view.TiaoyinDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 动态谱播放界面
 */

public class DynamicMusicDetailActivity extends XActivity {

    public static final String TAG = "DynamicMusicOnlineDetailActivity";
    String title = "";
    String url = "";
    TextView tvName;
    TextView tv_title;
    TextView act_audio_player_current_play_timeId;
    TextView act_audio_player_total_timeId;
    SeekBar seekBar;
    JzvdStd_Cm videoView;
    ImageButton iv_play;
    ImageView exo_player_enter_fullscreen;
    LinearLayout right_lin;
    LinearLayout lin_top,lin_control, lin_model_qh;
    RelativeLayout lin_video;
    public TextView tv_tiaoyin;
    TextView tv_ys,tv_xh_dq;
    /**
     * Current key shift in semitones, read from the "pitch" extra; initPlayCs looks it up among
     * offsets -5 to 6 and folds -6 into -5.
     */
    public int pitchSemi = 0;
    /**
     * Starting shift, left unchanged here and passed to TiaoyinDialog next to the current value.
     */
    public int originalPitchSemi = 0;
    /**
     * Becomes true once the video is known to be taller than wide, either from message 3 or, after
     * a failed start, from a title containing "竖屏". Such a video keeps the portrait orientation,
     * the fullscreen button refuses to switch, and back closes the screen at once.
     */
    private boolean isShuVideo = false;
    /**
     * Frame size from the last message 3, with the width in arg1 and the height in arg2.
     */
    int videoHeight = 0, videoWidth = 0;
    private RadioGroup rgModes;
    TextView tv_classify, tv_bg_scz, tv_bg_diao, tv_bg_title;
    /**
     * Track names parsed from the "trackList" JSON array. It stays null when the extra is missing
     * or empty, and the track buttons then get fixed labels instead.
     */
    List<String> videoTrackVo = null;
    ScrollView wrapper;
    protected AudioManager mAudioManager;
    private Equalizer mEqualizer;
    /**
     * Last equalizer setting stored through setEqualizer, handed to EqualizerSetDialog each time
     * it opens.
     */
    private String equalizer;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Number of tracks the player reports at first setup; a count above 2 turns on the track
     * switcher.
     */
    int trackInfos;
    JZMediaInterface_Cm mMediaController;
    /**
     * Decrypted copy of a local file; when set, url points at it and releaseResources deletes it.
     */
    File mp4PlayFile;
    RelativeLayout rel_my_view_bg;
    MyView myView;
    /**
     * Key names from the intent; original_pitch is a copy of old_pitch taken in onCreate.
     */
    public String old_pitch, original_pitch, new_pitch;
    public String trackList;


    /**
     * Takes messages from the player view and myView, which both get this handler in playVideo,
     * and runs the control-hiding runnable posted to it. Message 1 stops playback through stop.
     * Message 2 carries a position in milliseconds in obj, which is both sought to and shown.
     * Message 3 carries the frame width and height and picks the layout.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    isPlay = false;
                    stop();
                    break;
                case 2:
                    // The cast needs obj to be a boxed Long; any other type throws
                    // ClassCastException.
                    long timeMs = (long) msg.obj;
                    setVideoSeekTo(timeMs);
                    setCurrentProgress(timeMs);
                    break;
                case 3:

                    videoWidth = msg.arg1;
                    videoHeight = msg.arg2;
                    //高大于宽说明是竖视频
                    if (videoHeight > videoWidth) {
                        isShuVideo = true;
                        // From the portrait layout, qiehuan moves to the full-screen layout before
                        // the orientation is locked to portrait. Because isShuVideo is already
                        // true, changeToLandscape then only hides the score area and requests no
                        // rotation. Example: a frame 1080 wide and 1920 high takes this branch.
                        qiehuan();
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                    } else {
                        // A landscape frame lifts a portrait lock set earlier and lets the sensor
                        // choose among the landscape orientations; any other requested orientation
                        // is left as it is.
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                        heng_shu_video();
                    }
                    break;
            }
        }
    };
    /**
     * Timer ticks counted since the last seek; setVideoSeekTo resets it to 0.
     */
    private int playIndex = 0;
    /**
     * Stays true until the first tick that sees a duration above 1 ms; that tick runs the one-time
     * setup and clears the flag.
     */
    private boolean isPlayIndex = true;
    /**
     * Playback speed factor, 1.0 for normal. Callers set it and musicYs applies it; setPitch
     * passes it too, so a key change keeps the speed.
     */
    public float ysIndex = 1.0f;
    /**
     * isOnclick holds the tap-toggle state, and its meaning depends on the layout. In landscape
     * (isShu false), true means the bars are hidden and the next tap shows them; in portrait, true
     * means the side panels are showing and the next tap hides them. isShu is true while the
     * portrait layout is in use.
     */
    private boolean isOnclick = true, isShu = true;
    /**
     * Whether playback is meant to run. The play button toggles on it, and onRestart resumes only
     * when it is true.
     */
    public boolean isPlay = true;
    private boolean isGD = false;
    private boolean isJz = true;
    /**
     * stop restarts playback only when this is false; the loop button flips it.
     */
    private boolean isXhDq = true;
    private int isYc = 1;
    private int time = 1000;

    TiaoyinDialog dialog = null;
    SpeedDialog speedDialog = null;

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clickEvent(view);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_music_detail_layout);

        // launch sets only url and title, so a screen opened that way has pitch 0 and null
        // old_pitch, new_pitch and trackList.
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        pitchSemi=getIntent().getIntExtra("pitch",0);
        old_pitch = getIntent().getStringExtra("old_pitch");
        new_pitch = getIntent().getStringExtra("new_pitch");


        trackList = getIntent().getStringExtra("trackList");
        if(!TextUtils.isEmpty(trackList)){
            try {
                // Each element must be a JSON string. A malformed array ends onCreate with a
                // RuntimeException, and a non-string element throws ClassCastException.
                JSONArray json = new JSONArray(trackList);
                videoTrackVo=new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    videoTrackVo.add((String) json.get(i));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        // Copied before any dialog can change pitchSemi, so the starting key stays available to
        // TiaoyinDialog.
        originalPitchSemi = pitchSemi;
        original_pitch = old_pitch;
        initView();
        initData();
    }


    /**
     * Binds the views and sends the clicks of the listed views through the shared onClickListener
     * into clickEvent.
     */
    private void initView() {
        tvName = findViewById(R.id.tv_name);
        tv_title = findViewById(R.id.tv_title);
        act_audio_player_current_play_timeId = findViewById(R.id.act_audio_player_current_play_timeId);
        act_audio_player_total_timeId = findViewById(R.id.act_audio_player_total_timeId);
        seekBar = findViewById(R.id.seekBar);

        videoView = findViewById(R.id.sv_main_surface);
        iv_play = findViewById(R.id.iv_play);
        exo_player_enter_fullscreen = findViewById(R.id.exo_player_enter_fullscreen);
        right_lin = findViewById(R.id.right_lin);
        lin_top = findViewById(R.id.lin_top);
        lin_control = findViewById(R.id.lin_control);
        lin_video = findViewById(R.id.lin_video);


        tv_tiaoyin = findViewById(R.id.tv_tiaoyin);
        tv_ys = findViewById(R.id.tv_ys);
        tv_xh_dq = findViewById(R.id.tv_xh_dq);

        rel_my_view_bg = findViewById(R.id.rel_my_view_bg);
        tv_bg_title = findViewById(R.id.tv_bg_title);
        tv_bg_diao = findViewById(R.id.tv_bg_diao);
        tv_bg_scz = findViewById(R.id.tv_bg_scz);
        tv_classify = findViewById(R.id.tv_classify);
        wrapper = findViewById(R.id.wrapper);
        myView = findViewById(R.id.view);
        myView.setOnClickListener(onClickListener);
        rgModes = findViewById(R.id.rg_modes);
        lin_model_qh = findViewById(R.id.lin_model_qh);

        iv_play.setOnClickListener(onClickListener);
        findViewById(R.id.lin_back).setOnClickListener(onClickListener);
        exo_player_enter_fullscreen.setOnClickListener(onClickListener);
        findViewById(R.id.lin_tiaoyin).setOnClickListener(onClickListener);
        findViewById(R.id.lin_sudu).setOnClickListener(onClickListener);
        findViewById(R.id.surface_container).setOnClickListener(onClickListener);
        findViewById(R.id.lin_xh_dq).setOnClickListener(onClickListener);
        findViewById(R.id.lin_jhq).setOnClickListener(onClickListener);
        findViewById(R.id.lin_ab).setOnClickListener(onClickListener);

    }

    /**
     * Any exception from init is printed and swallowed here, so a failure there leaves the screen
     * open with no playback.
     */
    public void initData() {
        try {
            mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void init() {

        // Keeps the screen on while this window is shown; the flag is not cleared anywhere in this
        // class.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Resets every playback and layout flag to its starting value before any view is touched.
        initParameter();
        tvName.setText(title);
        tv_title.setText(title);

        // When the screen starts in a non-portrait orientation, the full-screen layout is applied
        // at once so it matches the orientation the screen already has.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            xuanqiehuan();
        }
        // Any loading dialog still open is closed first. The new one is closed by the first timer
        // tick with a known duration, or on a load failure.
        Utils.dismissLoadDialog();
        Utils.showLoadDialog(context, getString(R.string.jmz));

        // Decryption does file I/O, so it runs off the main thread; every view change after it
        // goes back through runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {

                    // Only a url without "http" is treated as a local path. A local path that does
                    // not exist is handed to the player unchanged.
                    if (!url.contains("http")) {
                        File mp4File = new File(url);
                        if (mp4File.exists()) {
                            // The file's last 13 bytes are checked for the marker. Only a match
                            // found past the first character counts as encrypted; then the
                            // decrypted copy becomes the play path and is deleted in
                            // releaseResources.
                            if (FileEncryptAndDecrypt.readFileLastByte(mp4File, 13).indexOf("file&Encrypt") > 0) {
                                mp4PlayFile = new FileEncryptAndDecrypt().decrypt(context, mp4File, 12);
                                url = mp4PlayFile.getPath();
                            }
                        }
                    }

                    // While rel_my_view_bg is showing, it stays up for two more seconds and then
                    // fades out over 1000 ms before playback starts.
                    if (rel_my_view_bg.getVisibility() == View.VISIBLE) {
                        sleep(2000);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (rel_my_view_bg.getVisibility() == View.VISIBLE) {
                                    AnimationUtils.showAndHiddenAnimation(rel_my_view_bg, AnimationUtils.AnimationState.STATE_HIDDEN, 1000);
                                }
                                playVideo();

                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failure without a message is only printed.
                                if (e.getMessage() == null) {
                                    return;
                                }
                                // A message containing "IllegalArgumentException" falls back to
                                // the title. A title containing "竖屏" is handled like a portrait
                                // video from message 3, and any other title like a landscape one.
                                // Playback is not retried here.
                                if (e.getMessage().contains("IllegalArgumentException")) {
                                    if (title.contains("竖屏")) {
                                        isShuVideo = true;
                                        qiehuan();
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                    } else {
                                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                        }
                                        heng_shu_video();
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // A full disk gets its message and closes the screen. Any other failure in
                    // this thread closes the loading dialog and says that loading failed.
                    if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showMessageView(getApplicationContext(),"当前机器内存不足，请及时清理不常用的动态谱、乐谱、伴奏后，在使用");
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.dismissLoadDialog();
                                ToastUtil.showMessage(getApplicationContext(), "加载失败");
                            }
                        });
                    }
                }
            }
        }.start();

    }


    private void initParameter() {
        ysIndex = 1.0f;
        isShuVideo = false;
        isOnclick = true;
        isShu = true;
        isPlay = true;
        isGD = false;
        isJz = true;
        isXhDq = true;
        isYc = 1;
        isShuVideoOne = true;
        playIndex = 0;
        isPlayIndex = true;
        shoudongQiehuan = false;
        playMsec = 0;
        progressLow = 0;
        progressHigh = 0;
    }

    /**
     * Builds the label for the current key shift and applies that shift. getTuneValue normalizes
     * old_pitch, which is then found in circle, the twelve keys in semitone order starting at A.
     * Offsets -5 to 6 take strings.get(i + 5), so strings must hold at least 12 names. setPitch
     * runs in both branches, so an unknown key still gets its shift played.
     */
    private void initPlayCs() {

        String[] circle = {"A", "#A/bB", "B", "C", "#C/bD", "D", "bE/#D", "E", "F", "bG/#F", "G", "bA/#G"};
        String str = "";
        List<TiaoyinVo> list = new ArrayList<>();
        TiaoyinVo tiaoyinVo = null;
        int c_index = 0;
        // getTuneValue switches on old_pitch and would throw on null, hence this check. An unknown
        // name gives "", so indexOf returns -1, but the next test sees the empty string and takes
        // the plain-label branch.
        if (null != old_pitch) {
            str = getTuneValue();
            c_index = Arrays.asList(circle).indexOf(str);
        }
        if (!TextUtils.isEmpty(old_pitch) && !TextUtils.isEmpty(str)) {
            // Worked example for "C调": getTuneValue gives "C" and c_index 3, so a = 10 ("G"), b =
            // 4 ("#C/bD") and y_index = 9 ("bG/#F"). The two getCircularArray ranges come from
            // these bounds; their nulls are removed and they are joined in order, so
            // strings.get(0) belongs to offset -5.
            int a = (c_index + 7) % 12;
            int b = (c_index + 1) % 12;
            int y_index = (c_index + 6) % 12;
            String[] yinjie_1 = Utils.getCircularArray(circle, a, c_index);
            String[] yinjie_2 = Utils.getCircularArray(circle, b, y_index);
            List<String> strings = new ArrayList<>();
            strings.addAll(Arrays.asList(Utils.removeNullElements(yinjie_1)));
            strings.addAll(Arrays.asList(Utils.removeNullElements(yinjie_2)));
            // An offset of -6 is shown and played as -5, because the list covers only -5 to 6.
            if (pitchSemi == -6) {
                pitchSemi = -5;
            }
            for (int i = -5; i <= 6; i++) {
                TiaoyinVo vo = new TiaoyinVo(strings.get(i + 5), i);
                list.add(vo);
                if (i == pitchSemi) {
                    tiaoyinVo = vo;
                }
            }
            pitchSemi = tiaoyinVo.getValue();
            tv_tiaoyin.setText(getString(R.string.tiaoy) + tiaoyinVo.getTiaoyin());
        } else {
            tv_tiaoyin.setText(getString(R.string.tiaoy));
        }
        setPitch(pitchSemi);
    }

    /**
     * Returns the {@link Equalizer} instance.
     *
     * @return the {@link Equalizer} instance
     */
    private Equalizer getEqualizerInstance() {
        // Created lazily at priority 0 on the player's audio session, so mMediaController must
        // already be set. Before playVideo, the null controller throws and the caller's catch
        // prints it.
        if (mEqualizer == null) {
            int sessionId = mMediaController.getAudioSessionId();
            mEqualizer = new Equalizer(0, sessionId);
        }
        return mEqualizer;
    }

    /**
     * Recreates and enables the {@link Equalizer}.
     */
    public void setVisualizerAndEqualizer() {
        try {
            // An earlier Equalizer is released first, so at most one stays attached. A new one is
            // then created on the current audio session and enabled.
            if (mEqualizer != null) {
                mEqualizer.release();
                mEqualizer = null;
            }
            Equalizer equalizer = getEqualizerInstance();
            equalizer.setEnabled(true);
            equalizer.getNumberOfBands();
            equalizer.getBandLevelRange();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the controls when myView is tapped. In landscape it shows or hides both bars with
     * animations through showTopLin and goneTopLin. In portrait only right_lin and lin_model_qh
     * change, while the bars stay in place.
     */
    public void onClickVideo() {
        if (!isShu) {//如果是横屏
            if (isOnclick) {
                isOnclick = false;
                showTopLin();
            } else {
                isOnclick = true;
                goneTopLin();
            }
        } else {
            if (isOnclick) {
                isOnclick = false;
                right_lin.setVisibility(View.GONE);
                lin_model_qh.setVisibility(View.GONE);

            } else {
                isOnclick = true;
                right_lin.setVisibility(View.VISIBLE);
                lin_model_qh.setVisibility(View.VISIBLE);

            }
        }
    }

    private void playVideo() {
        // Both checks return quietly. url is null only when the intent had no "url" extra.
        if(videoView==null){
            return;
        }

        if (url == null) {
            return;
        }
        // Binds JZMediaExo_Cm as the player and starts it. mediaInterface is read after
        // startVideo, and that object serves as mMediaController for the rest of the screen's
        // life.
        videoView.setUp(url, "", 0, JZMediaExo_Cm.class);
        videoView.startVideo();
        Jzvd_Cm.setVideoImageDisplayType(1);
        videoView.setHandler(mHandler);
        mMediaController = videoView.mediaInterface;
        myView.setMediaPlayer(mMediaController);
        myView.setHandler(mHandler);
        // An older timer is cancelled so that a second call does not leave two tick tasks running.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timerTask = getTask();
        // The first tick fires at once and then every 1000 ms; each tick hops to the UI thread.
        timer.schedule(timerTask, 0, 1000);
        // The seek bar listener is attached only now, once there is a controller to seek.
        seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
    }
    /**
     * Each tick does nothing unless the player is playing. It moves the progress bar and the time
     * label to the current position, which also runs the A-B check through refreshTime. On the
     * first tick that sees a duration above 1 ms, it runs the one-time setup: total time, key
     * shift, full volume and the track switcher.
     */
    private TimerTask getTask() {
        return new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mMediaController) {
                            if (mMediaController.isPlaying()) {
                                int currentPosition = (int) mMediaController.getCurrentPosition();
                                setCurrentProgress(currentPosition);
                                playIndex++;
                                // Once more than three ticks have passed since the last seek, a
                                // position that formats as "00:00" causes a seek to 0, which also
                                // resets playIndex. The first three ticks after a seek are left
                                // alone.
                                if (playIndex > 3) {
                                    String timeStr = MyUtil.getTimeStr(currentPosition);
                                    if (timeStr.equals("00:00")) {
                                        setVideoSeekTo(0);
                                    }
                                }
                                if (isPlayIndex) {
                                    if (mMediaController.getDuration() > 1) {
                                        Utils.dismissLoadDialog();
                                        isPlayIndex = false;
                                        setTotalDuration(mMediaController.getDuration());
                                        //调节音调
                                        initPlayCs();
                                        //调节音量
                                        mMediaController.setVolume(1, 1);
                                        trackInfos = mMediaController.getTrackInfos();//获取播放器分轨数
                                        // With more than two tracks, track 1 is selected at once,
                                        // matching the button checked first below. Button i
                                        // carries tag i + 1, so it selects track i + 1. The
                                        // checked-change listener is attached after the loop, so
                                        // checking the first button does not call selectTrack a
                                        // second time.
                                        if (trackInfos > 2) {//模式切换
                                            mMediaController.selectTrack(1);
                                            if (null != videoTrackVo) {
                                                lin_model_qh.setVisibility(View.VISIBLE);
                                                rgModes.setVisibility(View.VISIBLE);
                                                context.getResources().getDimension(R.dimen.x12);
                                                // One button per name from trackList. Each has the
                                                // x100 dimension as its height and that same value
                                                // as its layout weight.
                                                for (int i = 0; i < videoTrackVo.size(); i++) {
                                                    RadioButton radioButton = (RadioButton) LayoutInflater.from(context)
                                                            .inflate(R.layout.radio_layout, null);
                                                    radioButton.setId(View.generateViewId());
                                                    radioButton.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                            (int) context.getResources().getDimension(R.dimen.x100),
                                                            context.getResources().getDimension(R.dimen.x100)));
                                                    radioButton.setTag(i + 1);
                                                    if (i == 0) {
                                                        radioButton.setChecked(true);
                                                    }
                                                    radioButton.setText(videoTrackVo.get(i));
                                                    rgModes.addView(radioButton);
                                                }
                                                rgModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                        // The button is found by its generated id, and the
                                                        // tag set above names the track.
                                                        RadioButton viewWithTag = findViewById(checkedId);
                                                        int tag = (int) viewWithTag.getTag();
                                                        mMediaController.selectTrack(tag );
                                                    }
                                                });
                                            } else {
                                                lin_model_qh.setVisibility(View.VISIBLE);
                                                // Without names, trackInfos - 1 buttons are made;
                                                // the first five get fixed labels and any later ones
                                                // an empty label. Example: trackInfos 4 gives three
                                                // buttons labelled acc1, sf and cp, tagged 1 to 3.
                                                for (int i = 0; i < trackInfos - 1; i++) {
                                                    RadioButton radioButton = (RadioButton) LayoutInflater.from(context)
                                                            .inflate(R.layout.radio_layout, null);
                                                    String str = i == 0 ? getResources().getString(R.string.acc1) :
                                                            i == 1 ? getResources().getString(R.string.sf) :
                                                                    i == 2 ? getResources().getString(R.string.cp) :
                                                                            i == 3 ? getResources().getString(R.string.ty) :
                                                                                    i == 4 ? getResources().getString(R.string.yc) : "";
                                                    radioButton.setId(View.generateViewId());
                                                    radioButton.setLayoutParams(new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                            (int) context.getResources().getDimension(R.dimen.x100),
                                                            context.getResources().getDimension(R.dimen.x100)));
                                                    radioButton.setTag(i + 1);
                                                    if (i == 0) {
                                                        radioButton.setChecked(true);
                                                    }
                                                    radioButton.setText(str);
                                                    rgModes.addView(radioButton);
                                                }
                                                rgModes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                                    @Override
                                                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                        RadioButton viewWithTag = findViewById(checkedId);
                                                        int tag = (int) viewWithTag.getTag();
                                                        mMediaController.selectTrack(tag );
                                                    }
                                                });
                                            }
                                        } else {//不是模式切换就隐藏
                                            // With two or fewer tracks, the switcher is hidden and
                                            // the default track is kept.
                                            rgModes.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Each seek restarts the five-second auto-hide in landscape and resets the tick counter. A
     * missing controller throws inside the try and is only printed, so callers need no null check.
     */
    private void setVideoSeekTo(long progress) {
        try {
            startDismissControlViewTimer();
            playIndex = 0;
            mMediaController.seekTo(progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 进度条总时长
     */
    private void setTotalDuration(long duration) {
        // The max and the progress are both in milliseconds cast to int, so a seek bar position
        // can go straight to setVideoSeekTo.
        if (null != seekBar) {
            seekBar.setMax((int) duration);
        }
        if (null != act_audio_player_total_timeId) {
            act_audio_player_total_timeId.setText(MyUtil.getTimeStr((int) duration));
        }
    }


    private void setCurrentProgress(long position) {
        if (null != seekBar) {
            seekBar.setProgress((int) position);
        }
        if (null != act_audio_player_current_play_timeId) {
            act_audio_player_current_play_timeId.setText(MyUtil.getTimeStr((int) position));
        }
        // Every progress update, whether from a tick, a seek message or the seek bar, also runs
        // the A-B check.
        refreshTime(position);
    }

    /**
     * Without a player view, the screen shows an error and closes. A null controller throws inside
     * the try and is swallowed without a message, so the button icon stays unchanged.
     */
    public void play() {
        try {
            if (null == videoView) {
                ToastUtil.showMessage(context, "当前动态谱播放异常，请重新打开，或者重新下载");
                finish();
                return;
            }
            mMediaController.start();
            iv_play.setBackground(getResources().getDrawable(R.mipmap.new_widget_pause_button_default));
            // In landscape, starting playback hides the bars straight away.
            if (!isShu) {
                isOnclick = true;
                goneTopLin();
            }
        } catch (Exception e) {

        }
    }

    public void replay() {
        setVideoSeekTo(0);
    }

    public void pause() {
        if (null != mMediaController) {
            mMediaController.pause();
        }
        iv_play.setBackground(getResources().getDrawable(R.mipmap.new_widget_play_button_default));
    }

    /**
     * Reached through message 1. Playback pauses and goes back to the start. When isXhDq is false,
     * it starts again after one second and the play state and icon return to playing; with isXhDq
     * true, it stays paused at 0.
     */
    public void stop() {
        if (null != mMediaController) {
            mMediaController.pause();
        }
        iv_play.setBackground(getResources().getDrawable(R.mipmap.new_widget_play_button_default));
        setVideoSeekTo(0);
        if (!isXhDq) {//如果是单曲循环
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        isPlay = true;
                        mMediaController.start();
                        iv_play.setBackground(getResources().getDrawable(R.mipmap.new_widget_pause_button_default));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);

        }
    }

    /**
     * Applies ysIndex and labels it. A value of 1 shows the normal-speed text; any other value is
     * appended to the yinsu string, so 1.5 shows that string followed by "1.5".
     */
    public void musicYs() {
        setSpeed(ysIndex);
        if (ysIndex == 1) {
            tv_ys.setText(getString(R.string.yinsu_zc));
        } else {
            tv_ys.setText(getString(R.string.yinsu) + ysIndex);
        }
    }


    /**
     * One dispatcher for every listened view, matched by id.
     */
    public void clickEvent(View v) {
        int id = v.getId();
        if (id == R.id.lin_ab) {
            //AB循环
            isPlay = false;
            pause();
            AbDialog ab_dialog = new AbDialog(this, R.style.dialog, url, progressLow, progressHigh, mMediaController.getDuration());
            ab_dialog.setOwnerActivity(this);
            ab_dialog.show();
        } else if (id == R.id.lin_jhq) {
            //均衡器
            EqualizerSetDialog equalizerDialog = new EqualizerSetDialog(this, R.style.dialog, equalizer);
            equalizerDialog.setOwnerActivity(this);
            equalizerDialog.show();
        } else if (id == R.id.lin_xh_dq) {
            //循环
            if (isXhDq) {
                isXhDq = false;
                tv_xh_dq.setText(getString(R.string.p_xh));
            } else {
                isXhDq = true;
                tv_xh_dq.setText(getString(R.string.p_dq));
            }
        } else if (id == R.id.lin_back) {
            // Back from a portrait video closes the screen. From a landscape video in the
            // full-screen layout, it returns to portrait; otherwise it closes the screen.
            // shoudongQiehuan is cleared so that the rotation callback runs xuanqiehuan and
            // restores the portrait layout.
            if (isShuVideo) {
                finish();
            } else {
                if (!isShu) {//如果是横屏
                    shoudongQiehuan = false;
                    isShuVideo = false;
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    finish();
                }
            }
        } else if (id == R.id.view) {
            onClickVideo();
        } else if (id == R.id.iv_play) {
            // isPlay decides the direction. Pausing also cancels the auto-hide, and playing
            // restarts it.
            if (isPlay) {
                isPlay = false;
                pause();
                cancelDismissControlViewTimer();
            } else {
                isPlay = true;
                play();
                startDismissControlViewTimer();
            }
        } else if (id == R.id.lin_tiaoyin) {
            // The key dialog gets the key names and both the current and the starting shift.
            dialog = new TiaoyinDialog(this, R.style.dialog, old_pitch, original_pitch, new_pitch, pitchSemi, originalPitchSemi);
            dialog.setOwnerActivity(this);
            dialog.show();
        } else if (id == R.id.lin_sudu) {
            speedDialog = new SpeedDialog(this, R.style.dialog);
            speedDialog.setSpeed(ysIndex);
            speedDialog.setOwnerActivity(this);
            speedDialog.show();
        } else if (id == R.id.exo_player_enter_fullscreen) {
            // The switch goes ahead only when Utils.isFastClick returns true; otherwise the tap is
            // ignored.
            if (!Utils.isFastClick()) {
                return;
            }
            System.out.println("进来了" + System.currentTimeMillis());
            // A portrait video cannot leave its layout, so the user gets a message instead.
            if (!isShuVideo) {
                qiehuan();
            } else {
                ToastUtil.showMessage(DynamicMusicDetailActivity.this, getString(R.string.hsp_qh_no));
            }
        }
    }

    private void gd_gone(boolean b, int height, int heightTotal) {
        isGD = b;
    }

    /**
     * True for two seconds after qiehuan switches the layout on request. While it is set,
     * onConfigurationChanged leaves the layout alone for landscape videos: qiehuan has already
     * flipped isShu, and a second flip in xuanqiehuan would undo it.
     */
    boolean shoudongQiehuan = false;

    /**
     * Switches between the portrait and full-screen layouts on request. It flips isShu, sets the
     * bars, requests the orientation and swaps the button icon. isOnclick is set to true on both
     * sides, so the next tap starts from a known state.
     */
    private void qiehuan() {
        shoudongQiehuan = true;
        if (isShu) {//如果是竖屏
            isOnclick = true;
            isShu = false;
            goneTopLin();
            changeToLandscape();

            exo_player_enter_fullscreen.setImageResource(R.mipmap.ic_fullscreen_exit_white_36dp);


        } else {
            isOnclick = true;
            isShu = true;
            showTopLin();
            changeToPortrait();

            exo_player_enter_fullscreen.setImageResource(R.mipmap.ic_fullscreen_white_36dp);

        }
        // The flag is dropped after 2000 ms, so later sensor rotations reach xuanqiehuan again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                shoudongQiehuan = false;
            }
        }, 2000);
    }
    /**
     * Follows a rotation the system has already made. It flips isShu and the bars like qiehuan
     * does, but requests no orientation and only hides or shows the score area. isOnclick is left
     * as it is when going to landscape.
     */
    private void xuanqiehuan() {

        if (isShu) {//如果是竖屏
            isShu = false;
            goneTopLin();
            wrapper.setVisibility(View.GONE);

            exo_player_enter_fullscreen.setImageResource(R.mipmap.ic_fullscreen_exit_white_36dp);

        } else {
            isOnclick = true;
            isShu = true;
            showTopLin();
            wrapper.setVisibility(View.VISIBLE);

            exo_player_enter_fullscreen.setImageResource(R.mipmap.ic_fullscreen_white_36dp);

        }

    }


    /**
     * Lays out the video for the current isShu and then hides every control panel. The slide-down
     * animation on lin_control is skipped only on the first call for a portrait video;
     * isShuVideoOne is cleared after that call.
     */
    private void goneTopLin() {
        heng_shu_video();
        right_lin.setVisibility(View.GONE);
        lin_model_qh.setVisibility(View.GONE);
        if (!(isShuVideoOne && isShuVideo)) {
            lin_control.setAnimation(AnimationUtil.moveToViewBottom());
        }
        isShuVideoOne = false;
        lin_control.setVisibility(View.GONE);
        lin_top.setAnimation(AnimationUtil.topEnd());
        lin_top.setVisibility(View.GONE);
    }

    /**
     * Does the reverse of goneTopLin and ends by starting the auto-hide, which schedules anything
     * only in landscape.
     */
    private void showTopLin() {
        heng_shu_video();
        lin_top.setVisibility(View.VISIBLE);
        lin_top.setAnimation(AnimationUtil.topStart());
        lin_control.setVisibility(View.VISIBLE);
        lin_control.setAnimation(AnimationUtil.moveToViewLocation());
        right_lin.setVisibility(View.VISIBLE);
        lin_model_qh.setVisibility(View.VISIBLE);
        startDismissControlViewTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("onConfigurationChanged", "shoudongQiehuan="+shoudongQiehuan+"--isShuVideo=" + isShuVideo);
        if (!shoudongQiehuan || isShuVideo) {
            xuanqiehuan();
        }
    }

    /**
     * Sizes the video area. In portrait with a landscape video, the video sits between the top bar
     * and the control bar, using their current heights as margins, and both bars become fully
     * transparent. In every other case the video fills its parent, and for landscape videos the
     * bars get alpha 150 out of 255. Heights read before the first layout pass are 0.
     */
    public void heng_shu_video() {
        if (isShu && !isShuVideo) {//如果是竖屏的
            RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            toolbarParams.setMargins(0, 0, 0, 0);
            toolbarParams.setMargins(0, lin_top.getHeight(), 0, lin_control.getHeight());
            lin_video.setLayoutParams(toolbarParams);
            right_lin.setVisibility(View.VISIBLE);
            lin_model_qh.setVisibility(View.VISIBLE);

            lin_top.getBackground().setAlpha(0);
            lin_control.getBackground().setAlpha(0);

            videoView.onVideoSizeChanged(toolbarParams.width, toolbarParams.height);
        } else {
            RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            toolbarParams.setMargins(0, 0, 0, 0);
            lin_video.setLayoutParams(toolbarParams);
            videoView.onVideoSizeChanged(toolbarParams.width, toolbarParams.height);

            if (!isShuVideo) {
                lin_control.getBackground().setAlpha(150);
                lin_top.getBackground().setAlpha(150);
            }
        }
    }


    /**
     * True until goneTopLin first runs; it skips the first slide animation for a portrait video.
     */
    boolean isShuVideoOne = true;

    /**
     * Starts the screen with only url and title, so no key shift, key names or track names are
     * passed, and initPlayCs falls back to the plain key label.
     */
    public static void launch(Context context, String url, String name) {
        Intent intent = new Intent(context, DynamicMusicDetailActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", name);
        context.startActivity(intent);
    }


    /**
     * 变为竖屏
     */
    private void changeToPortrait() {
        // The window's current attributes are set back unchanged, and clearing
        // FLAG_LAYOUT_NO_LIMITS returns the window to the normal screen bounds.
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        Window window = getWindow();
        window.setAttributes(attrs);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        wrapper.setVisibility(View.VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setSensor();
    }

    /**
     * 变为横屏
     */
    private void changeToLandscape() {
        // A portrait video keeps its orientation and only the score area is hidden. A landscape
        // video lets the window extend past the screen limits and requests landscape.
        if (isShuVideo) {
            wrapper.setVisibility(View.GONE);
        } else {
            final WindowManager.LayoutParams attrs = getWindow().getAttributes();
            Window window = getWindow();
            window.setAttributes(attrs);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            wrapper.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }


    @Override
    protected void onDestroy() {
        // Resources are released first and the player views after; any exception is printed so the
        // teardown does not stop the activity from finishing.
        super.onDestroy();
        try {
            releaseResources();
            if (null != videoView) {
                JzvdStd_Cm.releaseAllVideos();
                videoView = null;
            }
            isPlay = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The decrypted copy is deleted so it does not stay on disk. The timer is cancelled before the
     * controller is released, so no new ticks are scheduled, and any tick already queued finds
     * mMediaController null and does nothing.
     */
    private void releaseResources() {
        if (null != mp4PlayFile) {
            mp4PlayFile.delete();
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (null != mMediaController) {
            mMediaController.release();
            mMediaController = null;
        }
        if (mEqualizer != null) {
            mEqualizer.release();
            mEqualizer = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (isPlay) {
            playhf();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            pausefu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    long playMsec = 0;
    float pitchFloat=0;

    /**
     * Saves the position in milliseconds and pauses. Before playVideo, the null controller throws
     * and the exception is ignored.
     */
    private void pausefu() {
        try {
            playMsec = mMediaController.getCurrentPosition();
            mMediaController.pause();
        } catch (Exception e) {

        }
    }

    /**
     * Seeks to the saved position, starts playback and clears the saved value.
     */
    private void playhf() {
        try {
            setVideoSeekTo(playMsec);
            mMediaController.start();
            playMsec = 0;
        } catch (Exception e) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen at once, even in the full-screen layout, where the
        // on-screen back button would first return to portrait.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Screen width in pixels, taken from the default display's metrics.
     */
    public int getWidth() {
        WindowManager wm = getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Seeks only when the user lets go of the bar. Starting a drag restarts the landscape
     * auto-hide so the controls stay up.
     */
    class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            startDismissControlViewTimer();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The progress is in milliseconds, because the bar's max is the duration.
            int progress = seekBar.getProgress();
            setVideoSeekTo(progress);
            setCurrentProgress(progress);
        }

    }


    /**
     * 设置音效
     *
     * @param setSound
     */

    public void setSound(int setSound) {
        // Each preset lists five band levels in decibels for bands 0 to 4, applied by
        // setEqualizerList. An index outside 0 to 8 leaves str empty, and "".split(",") gives one
        // element, so setEqualizerList returns without changing anything.
        String str = "";
        switch (setSound) {
            case 0:
                str = "0,0,0,0,0";
                break;
            case 1:
                str = "10,6,0,2,6";
                break;
            case 2:
                str = "10,6,-2,6,10";
                break;
            case 3:
                str = "12,0,4,8,2";
                break;
            case 4:
                str = "-2,4,10,2,-4";
                break;
            case 5:
                str = "12,4,-6,2,14";
                break;
            case 6:
                str = "8,2,15,6,0";
                break;
            case 7:
                str = "10,6,-4,8,8";
                break;
            case 8:
                str = "6,2,0,2,6";
                break;
        }
        setEqualizerList(str);
    }

    /**
     * 设置默认均衡器
     *
     * @param str
     */
    public void setEqualizerList(String str) {
        // Applied only when there are exactly five comma-separated integers, in band order. A
        // non-integer entry throws NumberFormatException to the caller before its band is set, so
        // the bands before it stay changed.
        String[] split = str.split(",");
        if (split.length != 5) {
            return;
        }
        for (int i = 0; i < split.length; i++) {
            setEqualizerBandLevel(i, Integer.parseInt(split[i]));
        }

    }

    public void setEqualizerList(List<SongEqualizer> list) {
        // Same rule for a list of SongEqualizer values: there must be exactly five, and each value
        // is parsed as an integer decibel level.
        if (list.size() != 5) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            setEqualizerBandLevel(i, Integer.parseInt(list.get(i).getValue()));
        }

    }

    /**
     * 各项均衡调节
     *
     * @param band
     * @param level
     */
    public void setEqualizerBandLevel(int band, int level) {
        // Levels arrive in decibels and Equalizer takes millibels, hence the factor 100: level 10
        // becomes 1000 mB. The product is cast to short, so levels beyond ±327 wrap. Without an
        // Equalizer from setVisualizerAndEqualizer the call does nothing. A band the device lacks,
        // or a level outside its range, throws and is printed together with the values.
        try {
            if (mEqualizer != null) {
                mEqualizer.setBandLevel((short) band, (short) (level * 100));
            }
        } catch (Exception e) {
            System.out.println("band=" + band + "----level=" + level);
            e.printStackTrace();
        }
    }


    public void setEqualizer(String equalizer) {
        this.equalizer = equalizer;
    }

    public void setSoundValue(int position) {
        switch (position) {
            case 0:
                context.getResources().getString(R.string.standard);
                break;
            case 1:
                context.getResources().getString(R.string.hip_hop);
                break;
            case 2:
                context.getResources().getString(R.string.rock);
                break;
            case 3:
                context.getResources().getString(R.string.dance);
                break;
            case 4:
                context.getResources().getString(R.string.popularity);
                break;
            case 5:
                context.getResources().getString(R.string.latin);
                break;
            case 6:
                context.getResources().getString(R.string.metal);
                break;
            case 7:
                context.getResources().getString(R.string.classical);
                break;
            case 8:
                context.getResources().getString(R.string.bass);
                break;
        }
    }

    /**
     * A-B bounds in milliseconds; a value of 0 means that bound is unset.
     */
    int progressLow = 0;
    int progressHigh = 0;

    public void setAbProgress(int progress_low, int progress_high, String progress_low_txt, String progress_high_txt) {
        // Stores the bounds, seeks to A and starts playing. A start of 0 is reported as cancelling
        // the loop, and any other start as beginning it. The bounds are stored either way, so with
        // A at 0 and B above 0, playback still goes back to 0 once it passes B.
        this.progressLow = progress_low;
        this.progressHigh = progress_high;
        isPlay = true;
        iv_play.setBackground(getResources().getDrawable(R.mipmap.new_widget_pause_button_default));
        setVideoSeekTo(progress_low);
        mMediaController.start();
        if (progress_low != 0) {
            ToastUtil.showMessageView(context,"A-B循环开始练习");
        }else {
            ToastUtil.showMessageView(context,"A-B循环取消练习");
        }
    }

    public void refreshTime(long progress) {
        // Jumps back to A when playback passes B, or when it is more than ten seconds before A.
        // Example with A = 30000 and B = 60000: 61000 seeks to 30000, 15000 also seeks to 30000,
        // and 25000 plays on because it is within 10000 ms before A. With A unset, only passing a
        // set B triggers a jump, and the seek goes to 0.
        if (progressHigh == 0 || progress <= progressHigh) {
            if (progressLow == 0) {
                return;
            }
            if (progress >= progressLow - 10000) {
                return;
            }
        }
        setVideoSeekTo(progressLow);
    }

    public void setPitch(float semitone) {
        // Converts semitones to the frequency ratio 2^(s/12): 12 gives 2.0, -12 gives 0.5 and 7
        // gives about 1.498. The ratio is kept in pitchFloat so setSpeed can reuse it, and ysIndex
        // keeps the current speed. Playback starts if it was paused.
        try {
            pitchFloat = (float) Math.exp(semitone / 12 * Math.log(2));
            mMediaController.setPitch(pitchFloat, ysIndex);
            isPlay = true;
            iv_play.setBackground(getResources().getDrawable(R.mipmap.new_widget_pause_button_default));
            if (!mMediaController.isPlaying()) {
                mMediaController.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setWxPitch(float semitone) {
        // Uses the same ratio as setPitch, but neither stores pitchFloat nor starts playback. A
        // later setSpeed therefore returns to the pitch last set through setPitch.
        try {
            mMediaController.setPitch((float) Math.exp(semitone / 12 * Math.log(2)), ysIndex);
            isPlay = true;
            iv_play.setBackground(getResources().getDrawable(R.mipmap.new_widget_pause_button_default));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSpeed(float speed) {
        // Sends the stored pitch ratio with the new speed, because the same controller call takes
        // both, and starts playback if it was paused. The speed itself is not stored here; musicYs
        // reads ysIndex, which the caller sets.
        isPlay = true;
        iv_play.setBackground(getResources().getDrawable(R.mipmap.new_widget_pause_button_default));
        mMediaController.setPitch(pitchFloat, speed);
        if (!mMediaController.isPlaying()) {
            mMediaController.start();
        }
    }

    public void setSensor() {
    }

    protected void startDismissControlViewTimer() {
        // Portrait layouts never auto-hide. In landscape, any pending hide is dropped and a new
        // one is posted 5000 ms ahead, so each call pushes the hide back.
        if (isShu) {
            cancelDismissControlViewTimer();
        } else {
            cancelDismissControlViewTimer();
            mHandler.postDelayed(dismissControlViewTimerRunnable, 5000);
        }
    }

    protected void cancelDismissControlViewTimer() {
        mHandler.removeCallbacks(dismissControlViewTimerRunnable);
    }

    /**
     * Hides every control panel and sets isOnclick to true, which matches its landscape meaning,
     * so the next tap on myView shows the panels again.
     */
    private Runnable dismissControlViewTimerRunnable = new Runnable() {
        @Override
        public void run() {
            isOnclick = true;
            right_lin.setVisibility(View.GONE);
            lin_model_qh.setVisibility(View.GONE);
            lin_control.setAnimation(AnimationUtil.moveToViewBottom());
            lin_control.setVisibility(View.GONE);
            lin_top.setAnimation(AnimationUtil.topEnd());
            lin_top.setVisibility(View.GONE);
        }
    };

    public String getTuneValue() {
        // Maps each accepted spelling of old_pitch to the label used in circle: a plain letter, a
        // letter with 调, the 升 and 降 forms, or the circle label itself. Sharps and flats share one
        // label; for example, "升C调" and "降D调" both give "#C/bD". Anything else gives "". A null
        // old_pitch throws, which initPlayCs avoids by checking first.
        switch (old_pitch) {
            case "A":
            case "A调":
                return "A";
            case "B":
            case "B调":
                return "B";
            case "C":
            case "C调":
                return "C";
            case "D":
            case "D调":
                return "D";
            case "E":
            case "E调":
                return "E";
            case "F":
            case "F调":
                return "F";
            case "G":
            case "G调":
                return "G";
            case "升A调":
            case "#A/bB":
            case "降B调":
                return "#A/bB";
            case "升C调":
            case "#C/bD":
            case "降D调":
                return "#C/bD";
            case "升D调":
            case "降E调":
            case "bE/#D":
                return "bE/#D";
            case "升F调":
            case "降G调":
            case "bG/#F":
                return "bG/#F";
            case "升G调":
            case "降A调":
            case "bA/#G":
                return "bA/#G";
            default:
                return "";
        }
    }


}
