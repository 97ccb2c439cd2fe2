/*
 * A single-method callback for something that can show a dialog.
 */
package com.kk.modmodo.teacher.widget;

public interface RealShowDialog {
    void showDialog();
}
