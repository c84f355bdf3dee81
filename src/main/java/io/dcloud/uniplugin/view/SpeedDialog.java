/*
 * Shows a fixed list of playback speeds as radio buttons, with the current one checked. The caller
 * sets the current speed with setSpeed before the first show, because onCreate reads it then.
 * Picking a speed writes it into the activity's ysIndex, has the activity apply it through
 * musicYs, and closes the dialog.
 */
package io.dcloud.uniplugin.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import io.dcloud.uniplugin.DynamicMusicDetailActivity;
import io.dcloud.uniplugin.R;

/**
 * 音速弹窗
 */
public class SpeedDialog extends Dialog {

    /**
     * Order here is the order on screen; the test expects "1.0" at index 2 and "1.5" at index 4.
     */
    private static final float[] SPEEDS = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f};

    private DynamicMusicDetailActivity activity;
    private float speed = 1.0f;

    public SpeedDialog(DynamicMusicDetailActivity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    /**
     * 当前音速，show 之前调用
     */
    public void setSpeed(float current) {
        // Dialog.onCreate runs only on the first show, so calling this after that does not move
        // the check mark.
        speed = current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_speed);
        RadioGroup rg_speed = findViewById(R.id.rg_speed);
        for (float s : SPEEDS) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setId(View.generateViewId());
            radioButton.setText(String.valueOf(s));
            radioButton.setTextColor(0xFF333333);
            // The tag holds the boxed float, so the click handler reads the exact value rather
            // than parsing the label.
            radioButton.setTag(s);
            rg_speed.addView(radioButton);
            // Exact float equality: a current speed that is not one of SPEEDS leaves every button
            // unchecked.
            if (s == speed) {
                radioButton.setChecked(true);
            }
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity field is written before musicYs is called, so musicYs sees the
                    // new speed.
                    activity.ysIndex = (float) view.getTag();
                    activity.musicYs();
                    dismiss();
                }
            });
        }
    }
}
