/*
 * Lets the user transpose playback by -5 to +6 semitones from a radio list and apply the choice to
 * the activity. onCreate builds twelve TiaoyinVo entries, one per shift, each labelled with the
 * key name it reaches from the song's key when that key is known, or with the bare number
 * otherwise. A chosen entry, or the "original" button, goes through choose. choose updates the
 * activity's pitch fields and label, calls setPitch and dismisses the dialog.
 */
package io.dcloud.uniplugin.view;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import io.dcloud.uniplugin.DynamicMusicDetailActivity;
import io.dcloud.uniplugin.R;
import io.dcloud.uniplugin.entity.TiaoyinVo;
import io.dcloud.uniplugin.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 调音（移调）弹窗：-5..6 半音
 */
public class TiaoyinDialog extends Dialog {

    private DynamicMusicDetailActivity activity;
    private String old_pitch;
    /**
     * Current shift in semitones, used only to pre-check the matching button.
     */
    private int pitchSemi;
    /**
     * Shift to restore from the original button; -6 is also accepted and treated as -5.
     */
    private int originalPitchSemi;
    private List<TiaoyinVo> list = new ArrayList<>();
    /**
     * True when key names were built; choose and the label then use names instead of numbers.
     */
    private boolean keyKnown;

    public TiaoyinDialog(DynamicMusicDetailActivity activity, int theme, String old_pitch, String original_pitch,
                         String new_pitch, int pitchSemi, int originalPitchSemi) {
        super(activity, theme);
        this.activity = activity;
        // original_pitch 与 old_pitch 相同（界面从不改 old_pitch），调名都由 old_pitch 算出
        this.old_pitch = old_pitch;
        this.pitchSemi = pitchSemi;
        this.originalPitchSemi = originalPitchSemi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tiaoyin);

        // 十二个调，与 initPlayCs 相同
        String[] circle = {"A", "#A/bB", "B", "C", "#C/bD", "D", "bE/#D", "E", "F", "bG/#F", "G", "bA/#G"};
        // A null old_pitch skips the key lookup; otherwise the key name comes from the activity,
        // not from old_pitch itself.
        String str = null == old_pitch ? "" : activity.getTuneValue();
        List<String> strings = new ArrayList<>();
        if (!TextUtils.isEmpty(str)) {
            int c_index = Arrays.asList(circle).indexOf(str);
            // Example with key C: c_index is 3, so this adds indices 10..3 wrapping (G, bA/#G, A,
            // #A/bB, B, C) and the next line adds 4..9 (#C/bD through bG/#F). That gives twelve
            // names with C at position 5.
            strings.addAll(Arrays.asList(Utils.removeNullElements(Utils.getCircularArray(circle, (c_index + 7) % 12, c_index))));
            strings.addAll(Arrays.asList(Utils.removeNullElements(Utils.getCircularArray(circle, (c_index + 1) % 12, (c_index + 6) % 12))));
        }
        // 调未知时只列数字
        keyKnown = !strings.isEmpty();
        // list index equals shift + 5, so shift -5 is at index 0, shift 0 at index 5 and +6 at
        // index 11; strings must then hold exactly twelve names.
        for (int i = -5; i <= 6; i++) {
            list.add(new TiaoyinVo(strings.isEmpty() ? String.valueOf(i) : strings.get(i + 5), i));
        }

        RadioGroup rg_tiaoyin = findViewById(R.id.rg_tiaoyin);
        for (TiaoyinVo vo : list) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setId(View.generateViewId());
            radioButton.setText(vo.getTiaoyin());
            radioButton.setTextColor(0xFF333333);
            radioButton.setTag(vo);
            rg_tiaoyin.addView(radioButton);
            // Only an exact match is checked, so a pitchSemi outside -5..6 leaves the group
            // unchecked.
            if (vo.getValue() == pitchSemi) {
                radioButton.setChecked(true);
            }
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    choose((TiaoyinVo) view.getTag());
                }
            });
        }

        // Looks the entry up by index (shift + 5), which only works because the list is in
        // ascending shift order.
        findViewById(R.id.btn_original).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 原调：回到开始的升降，-6 与 initPlayCs 一样按 -5
                choose(list.get((originalPitchSemi == -6 ? -5 : originalPitchSemi) + 5));
            }
        });
    }

    private void choose(TiaoyinVo vo) {
        // new_pitch is left untouched when the key is unknown, so it keeps whatever name it had.
        activity.pitchSemi = vo.getValue();
        // 标签与 initPlayCs 一致：调未知时不写调名
        if (keyKnown) {
            activity.new_pitch = vo.getTiaoyin();
        }
        // The label is the localized prefix plus the key name, e.g. prefix + "G" for shift -5 from
        // C.
        activity.tv_tiaoyin.setText(activity.getString(R.string.tiaoy) + (keyKnown ? vo.getTiaoyin() : ""));
        activity.setPitch(vo.getValue());
        dismiss();
    }
}
