/*
 * Stand-in for the album helper's photo pager. Written from the app's callers only
 * (ClickThumbActivity, layout click_thumb): a ViewPager whose inner ViewPagerAdapter shows one image
 * file per page in a MatrixImageView, forwards single taps to the listener set with
 * setOnSingleTapListener, and whose deleteCurrentPath deletes the current photo (and its thumbnail)
 * and returns the new "position/count" title, or null when no photo is left.
 */
package linj.album.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import linj.FileOperateUtil;

public class AlbumViewPager extends ViewPager {

    private MatrixImageView.OnSingleTapListener mSingleTapListener;

    public AlbumViewPager(Context context) {
        super(context);
    }

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the listener that every page's image view reports single taps to. */
    public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener listener) {
        mSingleTapListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MatrixImageView) {
                ((MatrixImageView) child).setOnSingleTapListener(listener);
            }
        }
    }

    /**
     * Deletes the current page's file (and its thumbnail) and removes the page. Returns the new title
     * "current/count" (1-based), or null when no page is left or there is no adapter.
     */
    public String deleteCurrentPath() {
        if (!(getAdapter() instanceof ViewPagerAdapter)) {
            return null;
        }
        ViewPagerAdapter adapter = (ViewPagerAdapter) getAdapter();
        if (adapter.getCount() == 0) {
            return null;
        }
        int position = Math.min(getCurrentItem(), adapter.getCount() - 1);
        String path = adapter.mPaths.remove(position);
        FileOperateUtil.deleteSourceFile(path, getContext());
        adapter.notifyDataSetChanged();
        int count = adapter.getCount();
        if (count == 0) {
            return null;
        }
        int current = Math.min(position, count - 1);
        setCurrentItem(current, false);
        return (current + 1) + "/" + count;
    }

    /** Shows the image file at each path, one per page. */
    public class ViewPagerAdapter extends PagerAdapter {

        private final List<String> mPaths;

        /**
         * The boolean and int arguments are accepted for the app's call; this stand-in does not use
         * them.
         */
        public ViewPagerAdapter(List<String> paths, boolean unusedFlag, int unusedValue) {
            mPaths = paths == null ? new ArrayList<String>() : new ArrayList<String>(paths);
        }

        @Override
        public int getCount() {
            return mPaths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MatrixImageView imageView = new MatrixImageView(container.getContext());
            imageView.setImageBitmap(decode(mPaths.get(position)));
            imageView.setOnSingleTapListener(mSingleTapListener);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a delete.
            return POSITION_NONE;
        }

        /** Decodes the file scaled down to about the screen size; null if it cannot be read. */
        private Bitmap decode(String path) {
            if (path == null) {
                return null;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int max = Math.max(Math.max(dm.widthPixels, dm.heightPixels), 1);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= max || bounds.outHeight / (sample * 2) >= max) {
                sample *= 2;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(path, options);
        }
    }
}
