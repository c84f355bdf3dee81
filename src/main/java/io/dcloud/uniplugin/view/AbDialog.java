/*
 * Dialog for picking an A point and a B point in ms, each on its own seek bar that spans the whole
 * track. The constructor only stores values. onCreate builds the views, sets both bars' max to
 * duration, places them at progressLow and progressHigh, and shows each time as mm:ss. The start
 * button hands both positions and their labels to the activity, the cancel button hands 0 and
 * 00:00 for both, and either one then closes the dialog.
 */
package io.dcloud.uniplugin.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import io.dcloud.uniplugin.DynamicMusicDetailActivity;
import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.utils.MyUtil;

/**
 * A-B 循环弹窗，时间单位 ms
 */
public class AbDialog extends Dialog {

    private DynamicMusicDetailActivity activity;
    /**
     * The starting A position; a value above duration is clamped by the bar.
     */
    private int progressLow;
    private int progressHigh;
    /**
     * The track length, used as the max of both bars after a cast to int.
     */
    private long duration;
    private SeekBar sb_a, sb_b;
    private TextView tv_a, tv_b;

    public AbDialog(DynamicMusicDetailActivity activity, int theme, String url, int progressLow, int progressHigh, long duration) {
        super(activity, theme);
        this.activity = activity;
        this.progressLow = progressLow;
        this.progressHigh = progressHigh;
        this.duration = duration;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ab);
        sb_a = findViewById(R.id.sb_a);
        sb_b = findViewById(R.id.sb_b);
        tv_a = findViewById(R.id.tv_a);
        tv_b = findViewById(R.id.tv_b);

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 拖动时更新对应的时间
                if (seekBar == sb_a) {
                    // Also fires when onCreate sets a non-zero starting progress, not only when
                    // the user drags.
                    tv_a.setText(MyUtil.getTimeStr(progress));
                } else {
                    tv_b.setText(MyUtil.getTimeStr(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sb_a.setOnSeekBarChangeListener(listener);
        sb_b.setOnSeekBarChangeListener(listener);
        // The max is set before the progress; otherwise starting values would be clipped to the
        // default max of 100.
        sb_a.setMax((int) duration);
        sb_b.setMax((int) duration);
        sb_a.setProgress(progressLow);
        sb_b.setProgress(progressHigh);
        // Set explicitly because setProgress does not call the listener when the value stays at 0,
        // and that would leave the label unchanged.
        tv_a.setText(MyUtil.getTimeStr(progressLow));
        tv_b.setText(MyUtil.getTimeStr(progressHigh));

        findViewById(R.id.btn_ab_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The labels come from the text views, so they match what the listener last wrote;
                // 75000 ms reads 01:15.
                activity.setAbProgress(sb_a.getProgress(), sb_b.getProgress(),
                        tv_a.getText().toString(), tv_b.getText().toString());
                dismiss();
            }
        });
        findViewById(R.id.btn_ab_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 取消循环
                activity.setAbProgress(0, 0, MyUtil.getTimeStr(0), MyUtil.getTimeStr(0));
                dismiss();
            }
        });
    }
}
