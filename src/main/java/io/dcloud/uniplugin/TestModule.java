/*
 * Drives synchronized playback of several audio files for uni-app JavaScript: one accompaniment
 * file plus, optionally, every file extracted from a password-protected zip, each played by its
 * own MediaPlayer. Three static lists run in parallel by index (track settings, players and
 * TrackThread wrappers), and index 0, the accompaniment, is the reference for position, duration
 * and completion. initMusic has to fill those lists before the play, pause, seek, speed, pitch and
 * track calls, which reach the players through the threads; close empties them again. Apart from
 * gotoNativePage, the JS-facing actions report back through sendMsg as a TestEvent global event
 * carrying a numeric what code.
 */
package io.dcloud.uniplugin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.entity.AudioTrackVo;
import io.dcloud.uniplugin.utils.XRLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import zip.IZipCallback;
import zip.ZipManager;

public class TestModule extends UniModule {
    public static int REQUEST_CODE = 1000;
    String TAG = "TestModule";
    /**
     * Entry i holds the volume and mute setting for the player at mediaPlayers index i; being
     * static, the lists are shared by every instance of this module.
     */
    private static List<AudioTrackVo> audioTrackVos = new ArrayList<>();
    private static List<MediaPlayer> mediaPlayers = new ArrayList<>();
    /**
     * TrackThread i wraps mediaPlayers entry i and is started at most once per initMusic, because
     * a Thread object cannot be started twice.
     */
    private static List<TrackThread> threads = new ArrayList<>();
    AudioManager audioManager;
    /**
     * Non-null once playback has started for the current tracks; playMusic uses it to tell a first
     * start from a resume.
     */
    Timer timer = null;

    /**
     * Sized to the number of tracks when players are built; playMusic waits on it after starting
     * the threads.
     */
    CountDownLatch latch = null;

    @UniJSMethod(uiThread = true)
    public void gotoNativePage() {
        Map<String, Object> data = new HashMap<>();
        data.put("key", "11222");
        mUniSDKInstance.fireGlobalEventCallback("TestEvent", data);
    }

    /**
     * 初始化音轨
     *
     * @param options
     */
    @UniJSMethod(uiThread = true)
    public void initMusic(JSONObject options) {
        try {
            XRLog.d("initMusic=");
            // Resets the values sendMsg reports, so a new session starts at normal speed and
            // unshifted pitch.
            speed = 1.0f;
            pitch = 0;
            // Releases the players of an earlier initMusic that was not closed.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            for (int i = 0; i < threads.size(); i++) {
                threads.get(i).release();
            }
            // Clearing the lists drops the released players, so indexes restart at 0 for the new
            // tracks.
            audioTrackVos.clear();
            mediaPlayers.clear();
            threads.clear();
            String accUrl = options.getString("accUrl");
            String trackUrl = options.getString("trackUrl");
            String optionsPath = options.getString("optionsPath");
            String password = options.getString("password");//音轨 zip密码
            // A missing number unboxes null and throws, which the catch below reports as code 201.
            int number = options.getInteger("number");//音轨 ZIp 文件个数
            XRLog.d("accUrl=" + accUrl);
            XRLog.d("trackUrl=" + trackUrl);
            XRLog.d("optionsPath=" + optionsPath);

            context = mUniSDKInstance.getContext();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Example: on a device whose maximum is 25, the stream is raised to 25 and volume
            // becomes 25 * 15 / 25 = 15, so new tracks start at full level.
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);

            // The level is kept on setTrackVolumes's 15-step scale, whatever the device's maximum.
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 15f / max;
            if (!TextUtils.isEmpty(trackUrl)) {
                File file = new File(optionsPath);
                if (!file.exists()) {
                    file.mkdirs();
                }

                // Players for the zip case are built in onFinish, so the code 1 result for this
                // branch is sent from the callback.
                ZipManager.unzip(trackUrl, optionsPath, password, new IZipCallback() {
                    @Override
                    public void onStart() {
                        XRLog.d("解压开始");
                    }

                    @Override
                    public void onProgress(int percentDone) {
                        XRLog.d("解压进度-" + percentDone);
                    }

                    @Override
                    public void onFinish(boolean success) {
                        XRLog.d("解压成功-" + (success ? "成功" : "失败"));
                        File file = new File(optionsPath);
                        // A failed extraction or unreadable folder ends with code 201 and leaves
                        // the track lists empty.
                        if (!success || file.listFiles() == null) {
                            sendMsg(1, 201, null);
                            return;
                        }

                        // Polls every 100 ms until the output folder holds at least `number`
                        // entries; files already in optionsPath count too.
                        while (file.listFiles().length < number) {//等待解压文件个数>=预留个数
                            try {
                                XRLog.d("解压文件个数=" + file.listFiles().length);
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // listFiles guarantees no order, so track indexes after 0 follow whatever
                        // order the file system returns; JS learns that order from the trackVos
                        // sent with code 1.
                        File[] files = file.listFiles();
                        XRLog.d("解压文件个数=" + files.length);

                        // The accompaniment goes in at index 0 and is audible; each extracted
                        // track follows muted, so only the accompaniment is heard until
                        // setAudioTrack changes the settings.
                        AudioTrackVo audioTrackVo = new AudioTrackVo();
                        audioTrackVo.setVolume((int) volume);
                        audioTrackVo.setMute(false);
                        audioTrackVo.setPath(accUrl);
                        audioTrackVos.add(audioTrackVo);
                        for (int i = 0; i < files.length; i++) {
                            XRLog.d("解压音轨路径=" + files[i].getPath());
                            AudioTrackVo main = new AudioTrackVo();
                            main.setVolume((int) volume);
                            main.setMute(true);
                            main.setPath(files[i].getPath());
                            audioTrackVos.add(main);
                        }

                        // One count per track, so playMusic's await returns only after each track
                        // thread has run.
                        latch = new CountDownLatch(audioTrackVos.size());
                        for (int i = 0; i < audioTrackVos.size(); i++) {
                            // MediaPlayer.create returns null when a file cannot be prepared; that
                            // null is still stored so indexes stay aligned, and release skips it.
                            MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(audioTrackVos.get(i).getPath())));
                            mediaPlayers.add(mediaPlayer);
                            threads.add(new TrackThread(latch, i));
                        }
                        // Accompaniment duration in whole seconds by integer division, e.g. 215400
                        // ms becomes "215".
                        sendMsg(1, 200, mediaPlayers.get(0).getDuration() / 1000 + "");
                    }
                });
            } else {
                // Without a zip there is a single track, the accompaniment, so the loop below
                // builds exactly one player.
                AudioTrackVo audioTrackVo = new AudioTrackVo();
                audioTrackVo.setVolume((int) volume);
                audioTrackVo.setPath(accUrl);
                audioTrackVos.add(audioTrackVo);
                latch = new CountDownLatch(audioTrackVos.size());
                for (int i = 0; i < audioTrackVos.size(); i++) {
                    MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(audioTrackVos.get(0).getPath())));
                    mediaPlayers.add(mediaPlayer);
                    threads.add(new TrackThread(latch, i));
                }
                sendMsg(1, 200, mediaPlayers.get(0).getDuration() / 1000 + "");
            }

        } catch (Exception e) {
            // Any exception during setup, including a missing option, is reported as code 201.
            e.printStackTrace();
            sendMsg(1, 201, null);
        }
    }

    /**
     * Milliseconds added to the position the timer reports.
     */
    private int setTime = 0;

    /**
     * 播放
     */
    @UniJSMethod(uiThread = true)
    public void play() {
        XRLog.d("222播放=" + threads.size());
        playMusic();
        sendMsg(2, 200, null);
    }

    /**
     * 暂停
     */
    @UniJSMethod(uiThread = true)
    public void pause() {
        XRLog.d("暂停=" + threads.size());
        pauseMusic();
        sendMsg(3, 200, null);
    }

    /**
     * @param options
     */
    @UniJSMethod(uiThread = true)
    public void seek(JSONObject options) {
        // JS passes seconds and the players take milliseconds, so 12.5 becomes 12500.
        float time = options.getFloat("time");
        XRLog.d("seek=" + threads.size());
        seek((int) (time * 1000));
        sendMsg(5, 200, null);
    }

    /**
     * 倍速
     *
     * @param options
     */
    @UniJSMethod(uiThread = true)
    public void setMusicSpeed(JSONObject options) {
        float speed = options.getFloat("speed");
        XRLog.d("speed=" + threads.size());
        // setSpeed starts playback when the accompaniment is not playing, so this call also plays.
        setSpeed(speed);
        sendMsg(6, 200, null);
    }

    /**
     * 音调
     *
     * @param options
     */
    @UniJSMethod(uiThread = true)
    public void setMusicPitch(JSONObject options) {
        float pitch = options.getFloat("pitch");
        XRLog.d("pitch=" + threads.size());
        setPitch(pitch);
        sendMsg(7, 200, null);
    }

    /**
     * 设置音轨
     *
     * @param options
     */
    @UniJSMethod(uiThread = true)
    public void setAudioTrack(JSONObject options) {
        JSONArray array = (JSONArray) options.get("trackVos");
        // This replaces all track settings. setTrackVolumes pairs entry i with threads.get(i), so
        // the array must keep the same order and length as the tracks set up by initMusic.
        audioTrackVos.clear();
        for (int i = 0; i < array.size(); i++) {
            AudioTrackVo audioTrackVo = new AudioTrackVo();
            JSONObject object = (JSONObject) array.get(i);
            audioTrackVo.setPath(object.getString("path"));
            // getIntValue gives 0 for a missing volume; setTrackVolumes turns that into 0 / 15 = 0
            // and a volume of 15 into full level 1.0.
            audioTrackVo.setVolume(object.getIntValue("volume"));
            audioTrackVo.setMute(object.getBoolean("mute"));
            audioTrackVos.add(audioTrackVo);
        }
        XRLog.d("audioTrackVos=" + audioTrackVos.toString());
        // Volumes take effect at once, whether or not playback is running.
        setTrackVolumes();
        sendMsg(8, 200, null);
    }

    /**
     * 释放
     */
    @UniJSMethod(uiThread = true)
    public void close() {
        XRLog.d("释放=" + threads.size());
        // Cancelling the timer stops position events, and a null timer lets the next playMusic
        // start new threads.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Release errors are swallowed so the lists are still cleared and code 10 is still sent.
        try {
            for (int i = 0; i < threads.size(); i++) {
                threads.get(i).release();
            }
        } catch (Exception e) {
        }


        audioTrackVos.clear();
        mediaPlayers.clear();
        threads.clear();
        sendMsg(10, 200, null);
    }

    private Context context;

    /**
     * 播放
     */
    private void playMusic() {
        //1.计算音量
        setTrackVolumes();
        // A running timer means the threads have already been started; because a Thread cannot
        // start twice, a resume goes straight to each player.
        if (timer != null) {
            for (int i = 0; i < threads.size(); i++) {
                threads.get(i).play();
            }
            return;
        }
        //2.播放
        for (int i = 0; i < threads.size(); i++) {
            threads.get(i).start();
        }
        try {
            // Blocks the calling thread until every TrackThread has counted down.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Every 500 ms after a 5 ms delay, while the accompaniment plays, its position plus
        // setTime goes out as code 4; sendMsg divides by 1000, so 83500 ms is reported as 83.5
        // seconds.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mediaPlayers.get(0).isPlaying()) {
                    float currentPosition = mediaPlayers.get(0).getCurrentPosition() + setTime;
                    sendMsg(4, 200, currentPosition);
                }
            }
        }, 5, 500);

        // Only the accompaniment's end is reported, as code 9.
        mediaPlayers.get(0).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                sendMsg(9, 200, null);
            }
        });

        // Reapplies the stored pitch to the freshly started players.
        setPitch(pitch);

    }


    /**
     * 暂停
     */
    private void pauseMusic() {
        for (int i = 0; i < threads.size(); i++) {
            threads.get(i).pause();
        }
    }


    private void seek(int time) {
        // time is in milliseconds; every track seeks to the same point.
        for (int i = 0; i < threads.size(); i++) {
            threads.get(i).seek(time);
        }
    }

    float volume = 0;
    float speed = 1.0f;
    float pitch = 0;

    /**
     * 变调
     *
     * @param pitch 半音 12表示升一个八度，-12表示降一个八度
     */
    public void setPitch(float pitch) {
        // Stored so sendMsg reports it and the first playMusic can apply it again.
        this.pitch = pitch;
        for (int i = 0; i < threads.size(); i++) {
            threads.get(i).setPitch(pitch);
        }
    }

    /**
     * 变倍速
     *
     * @param speed 倍速
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        // When the accompaniment is not playing, this starts or resumes every track before
        // applying the speed.
        if (!mediaPlayers.get(0).isPlaying()) {
            playMusic();
        }
        for (int i = 0; i < threads.size(); i++) {
            threads.get(i).setSpeed(speed);
        }

    }


    public void setTrackVolumes() {
        // Entry i drives threads.get(i); levels are on a 0 to 15 scale, e.g. 9 gives 9 / 15 = 0.6
        // for both channels, and a muted entry gets 0 whatever its volume.
        for (int i = 0; i < audioTrackVos.size(); i++) {
            AudioTrackVo audioTrackVo = audioTrackVos.get(i);
            if (!audioTrackVo.isMute()) {
                float setVolume = audioTrackVo.getVolume() / 15f;
                threads.get(i).volume(setVolume);
            } else {
                threads.get(i).mute();
            }
        }


    }

    /**
     * Bound to one index in mediaPlayers; run performs the first start, while the other methods
     * act on that player from the caller's thread.
     */
    class TrackThread extends Thread {
        private CountDownLatch latch;
        private int index;

        public TrackThread(CountDownLatch latch, int index) {
            this.latch = latch;
            this.index = index;
        }

        @Override
        public void run() {
            try {
                XRLog.d("线程开始执行" + System.currentTimeMillis());
                // 其他音轨先对齐到主音轨的当前位置
                if (index != 0) {
                    mediaPlayers.get(index).seekTo(mediaPlayers.get(0).getCurrentPosition());
                }
                mediaPlayers.get(index).start();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                latch.countDown(); // 减小计数值，表示该线程已完成任务
            }
        }

        public void play() {
            // Resumes without realigning to the accompaniment, unlike run.
            mediaPlayers.get(index).start();
        }

        public void mute() {
            mediaPlayers.get(index).setVolume(0, 0);
        }

        public void volume(float volume) {
            if (mediaPlayers.get(index) != null) {
                mediaPlayers.get(index).setVolume(volume, volume);
            }

        }

        public void pause() {
            // A player that is not playing is left as it is.
            if (mediaPlayers.get(index).isPlaying()) {
                mediaPlayers.get(index).pause();
            }
        }

        public void release() {
            // A track whose player could not be made holds null.
            if (mediaPlayers.get(index) != null) {
                mediaPlayers.get(index).release();
            }

        }

        public void seek(int time) {
            mediaPlayers.get(index).seekTo(time);

        }

        /**
         * 变调
         *
         * @param semitones 半音 12表示升一个八度，-12表示降一个八度
         */
        public void setPitch(float semitones) {
            // 将半音转换为变调因子
            float pitchScale = (float) Math.exp((semitones / 12.0F) * 0.69314718056);

            // 将变调因子应用到播放参数中
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams playbackParams = mediaPlayers.get(index).getPlaybackParams().setPitch(pitchScale);
                mediaPlayers.get(index).setPlaybackParams(playbackParams);
            }

        }


        /**
         * 变倍速
         *
         * @param speed 倍速
         */
        public void setSpeed(float speed) {

            // 将倍速应用到播放参数中
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Starts from the player's current parameters, so a pitch set earlier carries
                // over.
                PlaybackParams playbackParams = mediaPlayers.get(index).getPlaybackParams().setSpeed(speed);
                mediaPlayers.get(index).setPlaybackParams(playbackParams);
            }

        }

    }

    /**
     * what identifies the action: 1 init, 2 play, 3 pause, 4 position, 5 seek, 6 speed, 7 pitch, 8
     * tracks, 9 completion, 10 close; code is 200, or 201 when init fails. Every message also
     * carries the current speed and pitch.
     */
    public void sendMsg(int what, int code, Object data) {
        Map<String, Object> map = new HashMap<>();
        switch (what) {
            case 1:
                Log.d("歌曲长度", data + "");
                map.put("setduration", data);
                map.put("msg", "初始化" + code);
                // Sends the track list so JS can read the paths and their order before calling
                // setAudioTrack.
                map.put("trackVos", audioTrackVos);
                break;
            case 4:
                // data must be a Float here, as playMusic passes it; dividing by 1000 turns
                // milliseconds into seconds.
                map.put("setaudiotime", (Float) data / 1000);
                break;
            case 11:
                map.put("mac", data);
                break;
            default:
                break;
        }
        map.put("speed", speed);
        map.put("pitch", pitch);
        map.put("what", what);
        map.put("code", code);
        mUniSDKInstance.fireGlobalEventCallback("TestEvent", map);
    }
}
