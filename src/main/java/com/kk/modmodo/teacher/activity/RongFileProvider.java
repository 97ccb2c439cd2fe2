/*
 * Exposes files through the support library FileProvider, adding no behavior of its own.
 */
package com.kk.modmodo.teacher.activity;

import android.support.v4.content.FileProvider;

public class RongFileProvider extends FileProvider {
}
