/*
 * Option picker built from a fixed list of twelve option strings, with a label set right after the
 * parent constructor runs.
 */
package com.kk.dialog.wheelpicker.picker;

import android.app.Activity;

@SuppressWarnings("unused")
public class ConstellationPicker extends OptionPicker {

    public ConstellationPicker(Activity activity) {

        super(activity, new String[] {"水瓶", "双鱼", "白羊", "金牛", "双子", "巨蟹", "狮子", "处女", "天秤",
                "天蝎", "射手", "摩羯"});
        setLabel("座"); // initial label
    }

}
