/*
 * Loads and lists the questions of one lesson for the current teacher. The title and lesson id
 * come from the fragment arguments. The title is shortened for the header and the list is fetched
 * as soon as the view is created. Each question is parsed by ToHighlightManager and pre-checked if
 * it is already highlighted, then handed to AddAllExercisesLinearLayout. Otherwise a hint text
 * reports either a load failure or an empty result.
 */
package com.kk.modmodo.teacher.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.ExercisesDetailItem;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.ToHighlightManager;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.AddAllExercisesLinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseExercisesDetailFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton mIbBack;

    private String mTitle;	//标题
    private int mLessonId;
    private boolean isAddFlag = false;

    private AddAllExercisesLinearLayout mLlContainer;
    private TextView mTvHint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString("data1");
            // Without a data2 argument the lesson id is -1, and that value is still sent in the
            // request URL.
            mLessonId = bundle.getInt("data2", -1);
            if (!TextUtils.isEmpty(mTitle)) {
                // Drops any prefix up to the first 、 and caps the rest at 10 characters plus an
                // ellipsis. For example, 2、abcdefghijkl becomes abcdefghijkl (12 characters) and
                // then abcdefghij...
                int dot_index = mTitle.indexOf("、");
                if (dot_index != -1) {
                    mTitle = mTitle.substring(dot_index + 1);
                }
                if (mTitle.length() > 10) {
                    mTitle = mTitle.substring(0, 10) + "...";
                }
            }
        }

        mViewFragment = inflater.inflate(R.layout.kk_fragment_exercises_detail, container, false);
        initView();
        getDetailInfo();
        return mViewFragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void getDetailInfo() {
        CommonUtils.showLoading(getActivity());
        int tid = PersonalManager.getInstance().getUserInfo().getId();
        // The teacher id and the lesson id fill the two path segments of the questions endpoint.
        String url = String.format("https://api.example/kkServer20/homework/teacher/%s/lesson/%s/questions", tid, mLessonId);
        HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int httpCode, JSONObject jo) {
                // The response is ignored once the fragment is finishing, and in that case the
                // loading indicator is not closed here either.
                if (!isFinishing()) {
                    CommonUtils.closeLoading();
                    if (jo == null) {
                        showHint(true);
                    } else if (jo.optInt("errorCode", -1) == 0) {//成功
                        try {
                            JSONObject joContent = jo.optJSONObject("content");
                            // If content or result is absent, the null leads to an exception in
                            // the loop. The catch below reports that as a load failure.
                            JSONArray joArray = joContent.optJSONArray("result");

                            List<ExercisesDetailItem> list = new ArrayList<>();
                            for (int i = 0; i < joArray.length(); i++) {
                                ExercisesDetailItem exercisesDetailItem = ToHighlightManager.getInstance().analyticExercisesItem(joArray.optJSONObject(i));
                                exercisesDetailItem.setLessonId(mLessonId);
                                int exercisesId = exercisesDetailItem.getId();
                                // Questions that ToHighlightManager already holds are shown as
                                // checked, so earlier selections survive reopening the lesson.
                                if (ToHighlightManager.getInstance().findExercisesById(exercisesId)) {  //查找之前是否存在标亮了
                                    exercisesDetailItem.setChecked(true);
                                }
                                list.add(exercisesDetailItem);
                            }
                            // A successful reply with no questions shows the no-data hint rather
                            // than the failure hint.
                            if (list.size() > 0) {
                                addAllQuestion(list);
                            } else {
                                showHint(false);
                            }
                        } catch (Exception e) {
                            Logger.d("getDetailInfo Exception:" + e.getMessage());
                            showHint(true);
                        }
                    } else {//失败
                        showHint(true);
                    }
                }
            }
        });
    }

    public void addAllQuestion(List<ExercisesDetailItem> list) {
        mLlContainer.setVisibility(View.VISIBLE);
        mTvHint.setVisibility(View.INVISIBLE);
        mLlContainer.addAllExercises(list, isAddFlag);
    }

    /**
     * true means the load failed, whether from a null body, a nonzero errorCode or a parse
     * exception; false means the result was empty.
     */
    private void showHint(boolean flag) {
        mLlContainer.setVisibility(View.INVISIBLE);
        mTvHint.setVisibility(View.VISIBLE);
        if (flag) {
            mTvHint.setText(R.string.kk_loading_failed);
        } else {
            mTvHint.setText(R.string.kk_no_data);
        }
    }

    private void initView() {
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText(mTitle);
        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        mLlContainer = (AddAllExercisesLinearLayout) mViewFragment.findViewById(R.id.kk_ll_container);
        mTvHint = (TextView) mViewFragment.findViewById(R.id.kk_tv_hint);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        back();
        return false;
    }

    @Override
    public void onClick(View v) {
        if (mIbBack == v) {
            back();
        }
    }

    private void back() {
        // Both the back key and the title button finish the whole activity rather than popping a
        // fragment.
        getActivity().finish();
    }
}
