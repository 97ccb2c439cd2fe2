/*
 * Option picker built from three fixed option strings; the caller can trim the list so only the
 * first two remain.
 */
package com.kk.dialog.wheelpicker.picker;

import android.app.Activity;

@SuppressWarnings("unused")
public class SexPicker extends OptionPicker {

    public SexPicker(Activity activity) {

        super(activity, new String[] {"女士", "先生","保密"});


    }

    /**
     * 意思是只有男女选项
     */
    public void onlyMaleAndFemale() {
        // Drops whichever option is currently last. With the constructor's list that is the third
        // entry, and each further call removes one more.
        options.remove(options.size()-1);
    }

}
