/*
 * Shows one homework photo by decoding the file path from the "data" argument into a bitmap for a
 * MatrixImageView.
 */
package com.kk.modmodo.teacher.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kk.modmodo.teacher.R;

import linj.album.view.MatrixImageView;

public class WatchWorkFragment extends BaseFragment {
    private MatrixImageView click_thumb_image;
    private String path1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            path1 = bundle.getString("data");
        }
        mViewFragment = inflater.inflate(R.layout.kk_fragment_watch_work, container, false);
        initView();
        return mViewFragment;
    }

    private void initView() {
        click_thumb_image = (MatrixImageView) mViewFragment.findViewById(R.id.click_thumb_image);
        // Decodes the whole file on the main thread at full size. A file that cannot be decoded
        // gives a null bitmap.
        Bitmap bitmap = BitmapFactory.decodeFile(path1);
        click_thumb_image.setImageBitmap(bitmap);
    }
}
