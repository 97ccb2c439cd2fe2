/*
 * Lets the user pick one of three subjects and opens the upload screen for it, after fetching the
 * teachers assigned to the id passed in the arguments. onCreateView reads that id, inflates the
 * layout, binds views and click handlers in initView, then sends the request in initDate. The
 * response fills the three teacher labels and, when it lists at least one teacher, sets clickFlag
 * so subject taps launch the upload activity with a subject code and the id. Until then taps go
 * through netWorkVf, which sends the request again, and the requesting flag keeps two requests
 * from overlapping.
 */
package com.kk.modmodo.teacher.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.personal.http.AsyncHttpResponseHandler;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Constants;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.utils.MyAsyncHttpClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectSubjectFragment extends BaseFragment implements View.OnClickListener {

    private ImageButton kk_ib_back;
    private LinearLayout ll_math;
    private LinearLayout ll_chinese;
    private LinearLayout ll_english;
    private TextView kk_tv_title;
    /**
     * Stays 0 when there are no arguments; it is formatted into the request URL and passed to
     * every upload screen.
     */
    private int parentId;
    /**
     * Set at the start of each initDate call and used by onClick to launch the upload activity.
     */
    private Context mContext;
    /**
     * Only ever set to true in this class, so once a teacher list has arrived, uploads stay
     * enabled.
     */
    private boolean clickFlag;
    /**
     * True from sending the request until either callback runs; netWorkVf reads it to skip a
     * second request.
     */
    private boolean requesting;
    private TextView math_correct_teacher;
    private TextView chinese_correct_teacher;
    private TextView english_correct_teacher;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (null != bundle) parentId = bundle.getInt("data");
        mViewFragment = inflater.inflate(R.layout.kk_fragment_select_subject, container, false);
        initView();
        // Runs after initView because the callback writes into the teacher labels bound there.
        initDate();
        return mViewFragment;
    }



    private void initDate() {
        mContext = getContext();
        String url = String.format(Constants.USER_GET_STUDENT_TEACHER, parentId);
        Logger.i("selectSubject: " + url);
        requesting = true;
        MyAsyncHttpClient.getClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                // Cleared before any parsing, so a null body or a parse exception still lets a
                // later tap send the request again.
                requesting = false;
                if (null != responseBody) {
                    String json = new String(responseBody);
                    Logger.i(" getStudentTeacher:" + json);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // A nonzero errorCode or a missing content object leaves the labels and
                        // clickFlag untouched.
                        if (jsonObject.optInt("errorCode") == 0 && jsonObject.optJSONObject("content") != null) {
                            JSONObject content = jsonObject.optJSONObject("content");
                            JSONArray teacherArray = content.optJSONArray("teachers");
                            // A missing or empty list means no teacher is assigned. The placeholder texts
                            // are shown and uploads stay disabled.
                            if (null == teacherArray || teacherArray.length() == 0) {
                                chinese_correct_teacher.setText("暂未分配语文老师");
                                math_correct_teacher.setText("暂未分配数学老师");
                                english_correct_teacher.setText("暂未分配英语老师");
                            } else {
                                for (int j = 0; j < teacherArray.length(); j++) {
                                    // optInt yields 0 for a missing subj, which matches no branch
                                    // below, so such an entry changes no label unless the
                                    // shared-subject case applies.
                                    int teacherSubject = teacherArray.getJSONObject(j).optInt("subj");
                                    // first two teachers share a subject: show the name under every subject
                                    if (teacherArray.length() > 1
                                            && teacherArray.getJSONObject(0).optInt("subj")==teacherArray.getJSONObject(1).optInt("subj")){
                                        chinese_correct_teacher.setText("批改老师： "+teacherArray.getJSONObject(j).optString("name"));
                                        math_correct_teacher.setText("批改老师： "+teacherArray.getJSONObject(j).optString("name"));
                                        english_correct_teacher.setText("批改老师： "+teacherArray.getJSONObject(j).optString("name"));
                                    }else if (teacherSubject == 1) {
                                        chinese_correct_teacher.setText("批改老师： "+teacherArray.getJSONObject(j).optString("name"));
                                    } else if (teacherSubject == 2) {
                                        math_correct_teacher.setText("批改老师： "+teacherArray.getJSONObject(j).optString("name"));
                                    } else if (teacherSubject == 3) {
                                        english_correct_teacher.setText("批改老师： "+teacherArray.getJSONObject(j).optString("name"));
                                    }
                                }
                                // Only a successful response with a non-empty "teachers" list
                                // enables uploads. An empty list, an error code or a failed
                                // request leaves this false, so taps show a toast and send the request again.
                                clickFlag = true;
                            }
                        }
                    } catch (Exception e) {
                        // getJSONObject can throw on an entry that is not an object; labels set
                        // before the throw stay, and clickFlag stays false.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {
                // Only logs the body; clickFlag keeps its value, so taps keep retrying until a
                // successful list arrives.
                requesting = false;
                if (null != responseBody) {
                    String json = new String(responseBody);
                    Logger.i(" getStudentTeacher:" + json);
                }
            }
        });
    }

    private void initView() {
        kk_ib_back =  mViewFragment.findViewById(R.id.kk_ib_back);
        ll_math =  mViewFragment.findViewById(R.id.ll_math);
        ll_chinese = mViewFragment.findViewById(R.id.ll_chinese);
        ll_english = mViewFragment.findViewById(R.id.ll_english);
        kk_tv_title = mViewFragment.findViewById(R.id.kk_tv_title);
        math_correct_teacher = mViewFragment.findViewById(R.id.math_correct_teacher);
        chinese_correct_teacher = mViewFragment.findViewById(R.id.chinese_correct_teacher);
        english_correct_teacher = mViewFragment.findViewById(R.id.english_correct_teacher);
        kk_tv_title.setText("选择科目");
        kk_ib_back.setOnClickListener(this);
        ll_math.setOnClickListener(this);
        ll_english.setOnClickListener(this);
        ll_chinese.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kk_ib_back:
                // Finishes the whole hosting activity, not just this fragment.
                getActivity().finish();
                break;
            case R.id.ll_math:
                // Each subject passes its own code (2 here, 3 for english, 1 for chinese) together
                // with parentId.
                if (clickFlag) {
                    ActivityControl.getInstance().startUploadWorkActivity(mContext, 2,parentId);
                } else {
                    netWorkVf();
                }
                break;
            case R.id.ll_english:
                if (clickFlag) {
                    ActivityControl.getInstance().startUploadWorkActivity(mContext, 3,parentId);
                } else {
                    netWorkVf();
                }
                break;
            case R.id.ll_chinese:
                if (clickFlag) {
                    ActivityControl.getInstance().startUploadWorkActivity(mContext, 1,parentId);
                } else {
                    netWorkVf();
                }
                break;
        }
    }

    /**
     * If the network is up, a wait message is shown and the request is sent again unless it is
     * still pending. Otherwise the network error string is shown.
     */
    private void netWorkVf(){
        if (CommonUtils.isNetworkAvailable()){
            // The wait toast appears even when a request is already pending and no new one is
            // sent.
            if (!requesting) initDate();
            CommonUtils.showToast("请稍候");
        }else{
            CommonUtils.showToast(R.string.kk_net_error);
        }
    }
}
