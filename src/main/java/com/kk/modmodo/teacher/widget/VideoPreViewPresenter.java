/*
 * Holds the MainActivity it is built with and forwards dialog requests to that activity's
 * showDialog method.
 */
package com.kk.modmodo.teacher.widget;

import com.kk.modmodo.teacher.activity.MainActivity;

public class VideoPreViewPresenter {

    private MainActivity mainActivity;

    public VideoPreViewPresenter(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    public void showDialog(){
        mainActivity.showDialog();
    }

}
