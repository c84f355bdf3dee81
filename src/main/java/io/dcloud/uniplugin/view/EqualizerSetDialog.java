/*
 * Equalizer dialog with one radio button per preset and five band seek bars. onCreate first lets
 * the activity set up its effects and apply any saved string. It then builds the buttons and bars
 * and moves the bars to the saved values, or to the first preset when nothing is saved. Clicking a
 * preset applies it through activity.setSound and moves the bars. Dragging a bar applies all five
 * bar values at once. dismiss saves the five values as a string so the next dialog opens with
 * them. A bar's progress is its dB value plus 15, so progress 0..30 covers -15..15 dB.
 */
package io.dcloud.uniplugin.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import io.dcloud.uniplugin.DynamicMusicDetailActivity;
import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.entity.SongEqualizer;

import java.util.ArrayList;
import java.util.List;

/**
 * 均衡器弹窗：九种预设和五个频段（-15..15 dB）
 */
public class EqualizerSetDialog extends Dialog {

    // 与界面 setSound 的九种预设相同，用来移动滑块
    private static final String[] PRESETS = {"0,0,0,0,0", "10,6,0,2,6", "10,6,-2,6,10", "12,0,4,8,2",
            "-2,4,10,2,-4", "12,4,-6,2,14", "8,2,15,6,0", "10,6,-4,8,8", "6,2,0,2,6"};
    /**
     * NAMES[i] labels PRESETS[i]; a button's tag indexes both tables, so they must keep the same
     * length and order.
     */
    private static final int[] NAMES = {R.string.standard, R.string.hip_hop, R.string.rock, R.string.dance,
            R.string.popularity, R.string.latin, R.string.metal, R.string.classical, R.string.bass};
    /**
     * The five bar ids in band order; this order sets the order of values in every equalizer
     * string.
     */
    private static final int[] BANDS = {R.id.sb_band_0, R.id.sb_band_1, R.id.sb_band_2, R.id.sb_band_3, R.id.sb_band_4};

    private DynamicMusicDetailActivity activity;
    /**
     * The saved "a,b,c,d,e" string from the activity, or null to start from the first preset.
     */
    private String equalizer;
    private SeekBar[] seekBars = new SeekBar[5];

    public EqualizerSetDialog(DynamicMusicDetailActivity activity, int theme, String equalizer) {
        super(activity, theme);
        this.activity = activity;
        this.equalizer = equalizer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_equalizer);
        activity.setVisualizerAndEqualizer();
        if (null != equalizer) {
            activity.setEqualizerList(equalizer);
        }

        RadioGroup rg_presets = findViewById(R.id.rg_presets);
        for (int i = 0; i < NAMES.length; i++) {
            RadioButton radioButton = new RadioButton(getContext());
            // generateViewId gives each button its own id, which RadioGroup needs in order to keep
            // exactly one button checked.
            radioButton.setId(View.generateViewId());
            radioButton.setText(NAMES[i]);
            radioButton.setTextColor(0xFF333333);
            // The tag stores the preset index that onClick reads back.
            radioButton.setTag(i);
            rg_presets.addView(radioButton);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int i = (int) view.getTag();
                    activity.setSound(i);
                    // These progress changes are not from the user, so the bar listener sends no
                    // second update; the preset reaches the activity only through setSound.
                    setProgress(PRESETS[i]);
                }
            });
        }

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 用户拖动时五个频段一起设置
                if (fromUser) {
                    List<SongEqualizer> list = new ArrayList<>();
                    for (SeekBar sb : seekBars) {
                        // Every bar is read, not just the one that moved; progress 25 becomes "10"
                        // and progress 0 becomes "-15".
                        list.add(new SongEqualizer(String.valueOf(sb.getProgress() - 15)));
                    }
                    activity.setEqualizerList(list);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < 5; i++) {
            seekBars[i] = findViewById(BANDS[i]);
            seekBars[i].setOnSeekBarChangeListener(listener);
        }
        // The bars must be looked up before this call, because setProgress indexes seekBars.
        setProgress(null != equalizer ? equalizer : PRESETS[0]);
    }

    /**
     * "a,b,c,d,e" 移到滑块上（进度 = dB + 15）
     */
    private void setProgress(String str) {
        // The string needs at least five comma-separated integers, or this throws; "10,6,0,2,6"
        // sets the progress to 25, 21, 15, 17 and 21.
        String[] split = str.split(",");
        for (int i = 0; i < 5; i++) {
            seekBars[i].setProgress(Integer.parseInt(split[i]) + 15);
        }
    }

    @Override
    public void dismiss() {
        // 关闭时保存五个值，下次打开还原
        StringBuilder sb = new StringBuilder();
        // Progress 25, 21, 15, 17, 21 is saved as "10,6,0,2,6".
        for (int i = 0; i < 5; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(seekBars[i].getProgress() - 15);
        }
        activity.setEqualizer(sb.toString());
        super.dismiss();
    }
}
