/*
 * Shows a five-page swipeable introduction of guide images and, from the last page, sends the user
 * on to the next screen. The intent's boolean "data" extra tells whether login succeeded. The
 * start button, shown only on the last page, opens the profile-completion screen for a logged-in
 * user with status 0, the main screen for any other status, or the login screen when not logged
 * in, and then closes this one. Opening the screen records showGuide as true in shared
 * preferences.
 */
package com.kk.modmodo.teacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.ActivityControl;

public class GuideActivity extends BaseActivity implements View.OnClickListener {


    private ViewPager mViewPager;
    private Button mBtStart;
    /**
     * Stays false when there is no intent or no "data" extra, which routes the start button to
     * login.
     */
    private boolean isLoginSucc;

    /**
     * The page count comes from this array's length, so adding an id adds a page and moves the
     * start button to the new last page.
     */
    private int[] mImgIds = new int[]{R.drawable.kk_guide1, R.drawable.kk_guide2, R.drawable.kk_guide3, R.drawable.kk_guide4, R.drawable.kk_guide5};
    private PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page is keyed by its own ImageView, so identity is the test.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return mImgIds.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new ImageView is built for each page and removed in destroyItem, so only the pages
            // ViewPager keeps alive stay attached.
            ImageView iv = new ImageView(GuideActivity.this);
            iv.setImageResource(mImgIds[position]);
            container.addView(iv);
            return iv;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kk_activity_guide);

        Intent intent = getIntent();
        if (intent != null) {
            isLoginSucc = intent.getBooleanExtra("data", false);
        }

        initView();

        // Recorded as soon as the screen opens, before any page is viewed.
        SharedPreferencesHelper.getInstance().putBoolean("showGuide", true);

    }

    private void initView() {

        mViewPager = (ViewPager) findViewById(R.id.kk_viewpager);
        mViewPager.setAdapter(mPagerAdapter);

        mBtStart = (Button) findViewById(R.id.kk_bt_start);
        mBtStart.setOnClickListener(this);

        addOnPageChangeListener();
    }

    private void addOnPageChangeListener() {

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {

                // With five images only index 4 shows the button; swiping back hides it again, and
                // INVISIBLE keeps its layout space.
                if(arg0 == mImgIds.length -1 ) {

                    mBtStart.setVisibility(View.VISIBLE);
                } else {

                    mBtStart.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    @Override
    public void onClick(View v) {

        if (mBtStart == v) {

            if (isLoginSucc) {
                // A status of 0 sends the user to complete their profile; any other status goes to
                // the main screen.
                if(PersonalManager.getInstance().getUserInfo().getStatus() == 0){
                    ActivityControl.getInstance().
                            startPerfectInfoActivity(this, false);
                }else{
                    ActivityControl.getInstance().startMainActivity(this);
                }
            } else {

                ActivityControl.getInstance().startLoginActivity(this);

            }
            // Finishing here means back does not return to the guide.
            finish();
        }

    }

}
