/*
 * Shows a form where a teacher enters or edits profile data (avatar, name, gender, years of
 * teaching, degree, province and city, grade, subject, textbook, school, certificate number and
 * certificate photo) and posts it to the server. The "data" argument chooses a mode. In audit mode
 * the form is pre-filled from the cached UserInfo, and the originals are kept so that submit and
 * back can detect edits. In the other mode both photos are required. Pickers write to their
 * TextView and to a slot of mArrayCurrInfos. mPhotoChooseFlag, set before the photo dialog opens,
 * decides whether a camera or gallery result is cropped as an avatar or used directly as the
 * certificate. A successful commit updates the cached profile and account status, then either
 * finishes the activity or opens the main screen.
 */
package com.kk.modmodo.teacher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.kk.dialog.AssetsUtils;
import com.kk.dialog.wheelpicker.picker.AddressPicker;
import com.kk.dialog.wheelpicker.picker.NumberPicker;
import com.kk.dialog.wheelpicker.picker.OptionPicker;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.dialog.PhotoChooseDialog;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.avatar.CircularImageView;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Constants;
import com.kk.modmodo.teacher.utils.FragmentControl;
import com.kk.modmodo.teacher.utils.GlobalHandler;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class PerfectInfoFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Read from the "data" argument. It defaults to true when arguments exist but lack the key,
     * and stays false when there are no arguments. It controls back-button visibility,
     * pre-filling, the edit check on submit and whether the two photos are mandatory.
     */
    private boolean isAuditEnter;
    private RelativeLayout mRlAvatar;
    private CircularImageView mCiAvatar;
    private LinearLayout mLlLastName;
    private EditText mEtLastName;
    private LinearLayout mLlFirstName;
    private EditText mEtFirstName;
    private LinearLayout mLlGender;
    private TextView mTvGender;
    private LinearLayout mLlExperience;
    private TextView mTvExperience;
    private LinearLayout mLlDegree;
    private TextView mTvDegree;
    private LinearLayout mLlAddress;
    private TextView mTvAddress;
    private LinearLayout mLlGrade;
    private TextView mTvGrade;
    private LinearLayout mLlSubject;
    private TextView mTvSubject;
    private LinearLayout mLlTextbook;
    private TextView mTvTextbook;
    private LinearLayout mLlSchool;
    private EditText mEtSchool;
    private LinearLayout mLlCertNo;
    private EditText mEtCertNo;
    private ImageView mIvUploadCert;
    private TextView mTvHintUploadCert;
    private Button mBtCommit;
    private ImageButton mIbBack;
    /**
     * Slot layout, shared with mArrayPreInfos: 0 last name, 1 first name, 2 gender, 3 experience
     * (bare number), 4 degree, 5 province, 6 city, 7 grade, 8 subject, 9 textbook, 10 school, 11
     * certificate number. Pickers fill slots 2 to 9, and isModify refreshes 0, 1, 10 and 11 from
     * the edit texts.
     */
    private String[] mArrayCurrInfos = new String[12];
    /**
     * Snapshot of the cached values taken in updateUI, only in audit mode. Otherwise every entry
     * stays null.
     */
    private String[] mArrayPreInfos = new String[12];
    /**
     * Volatile because the background load in preAsyncTaskAddressData writes it while the UI
     * thread reads it in addressChooseDialog.
     */
    private volatile ArrayList<AddressPicker.Province> mAddressData;
    /**
     * 1 means the avatar is being chosen and 2 means the certificate. It is set on click and read
     * again when the camera, gallery or crop result arrives, so it must not change in between.
     */
    private int mPhotoChooseFlag;
    private String mProvince;
    private String mCity;
    private ImageView mIvCamera;
    /**
     * The row currently drawn with the focused background, so changeBgRes can restore it when
     * another row is highlighted.
     */
    private View mViewPreFocus;
    /**
     * Non-null only after a crop has been decoded, and means a new avatar is to be uploaded and
     * cached.
     */
    private Bitmap mBmAvatar;
    /**
     * Certificate bitmap decoded within 1280x720 bounds. This is the one uploaded.
     */
    private Bitmap mBmUploadCert;
    /**
     * Small copy of mBmUploadCert scaled to mCertWidth x mCertHeight. It is shown in the form and
     * stored in the cache.
     */
    private Bitmap mBmViewCert;
    /**
     * Thumbnail size in pixels, converted once from 75x50 dp in onCreate.
     */
    private int mCertWidth;
    private int mCertHeight;

    /**
     * 拍摄图片文件
     */
    private File mFileCamera;
    /**
     * 裁剪图片保存的文件
     */
    private File mFileCrop;
    /**
     * Camera target for the certificate photo, which is used without a crop step.
     */
    private File mFileCertCamera;

    /**
     * 拍照的request code
     */
    public static final int CAMERA_REQUEST_CODE = 1;
    /**
     * 图库的request code
     */
    public static final int IMAGE_REQUEST_CODE = 0;
    /**
     * 结果request code
     */
    public static final int RESULT_REQUEST_CODE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts parsing the address asset early so the picker usually has data ready;
        // addressChooseDialog loads it synchronously if it is not.
        preAsyncTaskAddressData();
        mFileCamera = new File(Constants.SD_PATH_AVATAR_CAMERA);
        mFileCrop = new File(Constants.SD_PATH_AVATAR_CROP);
        String parentPath;
        // Creates the parent directory of the avatar camera file when it is missing, so the
        // capture has somewhere to write.
        parentPath = mFileCamera.getParent();
        if (!TextUtils.isEmpty(parentPath)) {
            File parentPathFile = new File(parentPath);
            if (!parentPathFile.exists()) {
                parentPathFile.mkdirs();
            }
        }
        mFileCertCamera = new File(Constants.SD_PATH_CERT_CAMERA);
        // Same directory preparation for the certificate camera file.
        parentPath = mFileCertCamera.getParent();
        if (!TextUtils.isEmpty(parentPath)) {
            File parentPathFile = new File(parentPath);
            if (!parentPathFile.exists()) {
                parentPathFile.mkdirs();
            }
        }
        mCertWidth = CommonUtils.dp2px(75f);
        mCertHeight = CommonUtils.dp2px(50f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_perfect_info, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getBoolean falls back to true only when the key is absent from an existing bundle.
            isAuditEnter = bundle.getBoolean("data", true);
        }
        //学科信息为空时重新获取
        if (PersonalManager.getInstance().getMapSubjects().size() <= 0) {
            // The subject and textbook pickers are built from these maps; while they are empty,
            // clicks on those rows do nothing.
            PersonalManager.getInstance().getInfoOpts(this, null);
        }
        initView();
        return mViewFragment;
    }

    /**
     * Binds every view and listener first, then pre-fills through updateUI. The edit texts get
     * both click and focus listeners, so their row is highlighted whichever event arrives.
     */
    private void initView() {
        TextView tvTitle = mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText(R.string.kk_title_perfect_info);
        mIbBack = mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);
        if(isAuditEnter){
            mIbBack.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the title bar layout unchanged when there is no
            // back button.
            mIbBack.setVisibility(View.INVISIBLE);
        }
        mRlAvatar = mViewFragment.findViewById(R.id.kk_rl_avatar);
        mRlAvatar.setOnClickListener(this);
        mCiAvatar = mViewFragment.findViewById(R.id.kk_iv_avatar);
        mIvCamera = mViewFragment.findViewById(R.id.kk_iv_camera);
        mLlLastName = mViewFragment.findViewById(R.id.kk_ll_last_name);
        mEtLastName = mViewFragment.findViewById(R.id.kk_et_last_name);
        mEtLastName.setOnClickListener(this);
        mEtLastName.setOnFocusChangeListener(this);
        mLlFirstName = mViewFragment.findViewById(R.id.kk_ll_first_name);
        mEtFirstName = mViewFragment.findViewById(R.id.kk_et_first_name);
        mEtFirstName.setOnClickListener(this);
        mEtFirstName.setOnFocusChangeListener(this);
        mLlGender = mViewFragment.findViewById(R.id.kk_ll_gender);
        mLlGender.setOnClickListener(this);
        mTvGender = mViewFragment.findViewById(R.id.kk_tv_gender);
        mLlExperience = mViewFragment.findViewById(R.id.kk_ll_experience);
        mLlExperience.setOnClickListener(this);
        mTvExperience = mViewFragment.findViewById(R.id.kk_tv_experience);
        mLlDegree = mViewFragment.findViewById(R.id.kk_ll_degree);
        mLlDegree.setOnClickListener(this);
        mTvDegree = mViewFragment.findViewById(R.id.kk_tv_degree);
        mLlAddress = mViewFragment.findViewById(R.id.kk_ll_address);
        mLlAddress.setOnClickListener(this);
        mTvAddress = mViewFragment.findViewById(R.id.kk_tv_address);
        mLlGrade = mViewFragment.findViewById(R.id.kk_ll_grade);
        mLlGrade.setOnClickListener(this);
        mTvGrade = mViewFragment.findViewById(R.id.kk_tv_grade);
        mLlSubject = mViewFragment.findViewById(R.id.kk_ll_subject);
        mLlSubject.setOnClickListener(this);
        mTvSubject = mViewFragment.findViewById(R.id.kk_tv_subject);
        mLlTextbook = mViewFragment.findViewById(R.id.kk_ll_textbook);
        mLlTextbook.setOnClickListener(this);
        mTvTextbook = mViewFragment.findViewById(R.id.kk_tv_textbook);
        mLlSchool = mViewFragment.findViewById(R.id.kk_ll_school);
        mEtSchool = mViewFragment.findViewById(R.id.kk_et_school);
        mEtSchool.setOnClickListener(this);
        mEtSchool.setOnFocusChangeListener(this);
        mLlCertNo = mViewFragment.findViewById(R.id.kk_ll_cert_no);
        mEtCertNo = mViewFragment.findViewById(R.id.kk_et_cert_no);
        mEtCertNo.setOnClickListener(this);
        mEtCertNo.setOnFocusChangeListener(this);
        mIvUploadCert = mViewFragment.findViewById(R.id.kk_upload_cert);
        mIvUploadCert.setOnClickListener(this);
        mTvHintUploadCert = mViewFragment.findViewById(R.id.kk_hint_cert_upload);
        // Runs before updateUI; it only styles the static hint text.
        setHintUploadCertStyle();
        mBtCommit = mViewFragment.findViewById(R.id.kk_bt_commit);
        mBtCommit.setOnClickListener(this);
        updateUI();
    }

    private void updateUI() {
        if(isAuditEnter){
            UserInfo userInfo = PersonalManager.getInstance().getUserInfo();
            String avatar = userInfo.getAvatar();
            if(!TextUtils.isEmpty(avatar)){
                // A bitmap cached by an earlier successful commit takes priority over loading the
                // avatar URL.
                Bitmap bm = userInfo.getBmAvatar();
                if(bm!=null){
                    mCiAvatar.setImageBitmap(bm);
                }else{
                    ImageLoader.getInstance().displayImage(avatar, mCiAvatar);
                }
            }
            mEtFirstName.setText(userInfo.getFirstName());
            mEtLastName.setText(userInfo.getLastName());
            mTvGender.setText(userInfo.getGender());
            mTvDegree.setText(userInfo.getDegree());
            mProvince = userInfo.getProvince();
            mCity = userInfo.getCity();
            mTvAddress.setText(mProvince + mCity);
            mEtSchool.setText(userInfo.getSchool());
            // Experience is cached as a bare number. The unit is added for display and stripped
            // again in commitInfo: for example "5" is shown as "5年" and posted as "5".
            mTvExperience.setText(userInfo.getExperience() + "年");
            mTvGrade.setText(userInfo.getGrade());
            mTvSubject.setText(userInfo.getSubject());
            mTvTextbook.setText(userInfo.getTextbook());
            mEtCertNo.setText(userInfo.getCertNO());
            String certPic = userInfo.getCertPic();
            if (!TextUtils.isEmpty(certPic)) {
                Bitmap bm = userInfo.getBmCertPic();
                if(bm!=null){
                    mIvUploadCert.setImageBitmap(bm);
                }else{
                    ImageLoader.getInstance().displayImage(certPic, mIvUploadCert);
                }
            }
            //保存原始属性值
            mArrayPreInfos[0] = userInfo.getLastName();
            // Order must match the slot layout of mArrayCurrInfos, because isModify compares the
            // two arrays index by index.
            mArrayPreInfos[1] = userInfo.getFirstName();
            mArrayPreInfos[2] = userInfo.getGender();
            mArrayPreInfos[3] = userInfo.getExperience();
            mArrayPreInfos[4] = userInfo.getDegree();
            mArrayPreInfos[5] = userInfo.getProvince();
            mArrayPreInfos[6] = userInfo.getCity();
            mArrayPreInfos[7] = userInfo.getGrade();
            mArrayPreInfos[8] = userInfo.getSubject();
            mArrayPreInfos[9] = userInfo.getTextbook();
            mArrayPreInfos[10] = userInfo.getSchool();
            mArrayPreInfos[11] = userInfo.getCertNO();
        }
    }

    /**
     * Colors the first occurrence of "内页" in the hint text. If the text lacks it, the hint is left
     * as the layout set it. For example, a match at index 6 gives a span from 6 to 8, since
     * findStr has length 2.
     */
    private void setHintUploadCertStyle() {
        String hintCertUpload1 = CommonUtils.getString(R.string.kk_hint_cert_upload1);
        String findStr = "内页";
        int index = hintCertUpload1.indexOf(findStr);
        if (index >= 0) {
            int start = index;
            int end = start + findStr.length();
            SpannableString ss = CommonUtils.getSpannableString(hintCertUpload1, start, end,
                    CommonUtils.getColor(R.color.kk_main_tab_checked));
            mTvHintUploadCert.setText(ss);
        }
    }

    /**
     * Dispatches by view identity. The int passed to optionPickerDialog is the mArrayCurrInfos
     * slot the chosen value goes into.
     */
    @Override
    public void onClick(View v) {
        if (v == mIbBack) {// 返回键
            back();
        }else if (v == mRlAvatar) {// 上传头像
            // The flag is set before the dialog opens because onActivityResult reads it to route
            // the result.
            mPhotoChooseFlag = 1;
            photoChooseDialog();
        } else if (v == mLlGender) {// 性别
            optionPickerDialog(mTvGender, CommonUtils.getStringArray(R.array.kk_gender), 2
            );
            // The row is highlighted as soon as the picker opens, whether or not a value is then
            // chosen.
            changeBgRes(mLlGender);
        } else if (v == mLlExperience) {// 教龄
            numberPickerDialog(mTvExperience);
            changeBgRes(mLlExperience);
        } else if (v == mLlDegree) {// 学历
            optionPickerDialog(mTvDegree, CommonUtils.getStringArray(R.array.kk_degree), 4);
            changeBgRes(mLlDegree);
        } else if (v == mLlAddress) {// 地址
            addressChooseDialog();
            changeBgRes(mLlAddress);
        } else if (v == mLlGrade) {// 年级
            optionPickerDialog(mTvGrade, CommonUtils.getStringArray(R.array.kk_grade_high), 7
            );
            changeBgRes(mLlGrade);
        } else if (v == mLlSubject) {// 科目
            String[] subjectArray =
                    getStrArrayByMap(PersonalManager.getInstance().getMapSubjects());
            // The picker opens only when the map yields at least one non-empty key. Otherwise the
            // click shows nothing and leaves the highlight unchanged.
            if (subjectArray != null && subjectArray.length > 0
                    && !TextUtils.isEmpty(subjectArray[0])) {
                optionPickerDialog(mTvSubject, subjectArray, 8
                );
                changeBgRes(mLlSubject);
            }
        } else if (v == mLlTextbook) {// 教材
            String[] textbookArray =
                    getStrArrayByMap(PersonalManager.getInstance().getMapTextBooks());
            if (textbookArray != null && textbookArray.length > 0
                    && !TextUtils.isEmpty(textbookArray[0])) {
                optionPickerDialog(mTvTextbook, textbookArray, 9
                );
                changeBgRes(mLlTextbook);
            }
        } else if (v == mIvUploadCert) {// 教师证
            mPhotoChooseFlag = 2;
            photoChooseDialog();
        }else if(v == mEtLastName){
            changeBgRes(mLlLastName);
        }else if(v == mEtFirstName){
            changeBgRes(mLlFirstName);
        }else if(v == mEtSchool){
            changeBgRes(mLlSchool);
        }else if(v == mEtCertNo){
            changeBgRes(mLlCertNo);
        } else if (v == mBtCommit) {// 提交按钮
            // In audit mode a submit needs at least one detected edit. A first-time fill always
            // goes on to validation.
            if (isAuditEnter) {
                if (isModify()) {//修改后的数据才点击提交
                    commitBtClick();
                } else {
                    CommonUtils.showToast("您的资料未修改,请修改后再提交");
                }
            } else {
                commitBtClick();
            }
        }
    }

    /**
     * Names, school and certificate number are trimmed. Picker values are read as displayed, so
     * experience still carries "年" here. Nothing is sent if validation fails or no network is
     * available.
     */
    private void commitBtClick() {
        String lastName = mEtLastName.getText().toString().trim();
        String firstName = mEtFirstName.getText().toString().trim();
        String gender = mTvGender.getText().toString();
        String experience = mTvExperience.getText().toString();
        String degree = mTvDegree.getText().toString();
        String grade = mTvGrade.getText().toString();
        String subject = mTvSubject.getText().toString();
        String textbook = mTvTextbook.getText().toString();
        String school = mEtSchool.getText().toString().trim();
        String certNo = mEtCertNo.getText().toString().trim();
        if (checkInput(lastName, firstName, gender, experience, degree, grade, subject, textbook,
                school, certNo)) {
            if (CommonUtils.isNetworkAvailable()) {
                commitInfo(lastName, firstName, gender, experience, degree, grade, subject,
                        textbook, school, certNo);
            } else {
                CommonUtils.showToast(R.string.kk_net_error);
            }
        }
    }

    /**
     * Returns the map keys in the map's own iteration order, so the picker's option order follows
     * the Map implementation. An empty map yields an empty array.
     */
    private String[] getStrArrayByMap(Map<String, String> map) {
        String[] strArray = new String[map.size()];
        int i = 0;
        for (String key : map.keySet()) {
            strArray[i] = key;
            i++;
        }
        return strArray;
    }

    /**
     * The TextView and the slot at index are updated together, and only when an option is
     * submitted; cancelling leaves both unchanged.
     */
    private void optionPickerDialog(final TextView textView, String[] strArray, final int index) {
        OptionPicker picker = new OptionPicker(getActivity(), strArray);
        picker.setCancelTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setSubmitTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
        picker.setTextColor(CommonUtils.getColor(R.color.kk_font_et),
                CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(String option) {
                textView.setText(option);
                mArrayCurrInfos[index] = option;
            }
        });
        picker.show();
    }

    private void numberPickerDialog(final TextView textView) {
        NumberPicker picker = new NumberPicker(getActivity());
        // Offers 1 to 40 years. The callback receives the bare number, with the label only
        // displayed.
        picker.setRange(1, 40);
        picker.setLabel("年");
        picker.setCancelTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setSubmitTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
        picker.setTextColor(CommonUtils.getColor(R.color.kk_font_et),
                CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(String option) {
                textView.setText(option + "年");
                // Slot 3 holds the number without the unit so that it compares equal to the cached
                // experience in isModify.
                mArrayCurrInfos[3] = option;
            }
        });
        picker.show();
    }

    /**
     * The positive button opens the camera, which needs both camera and storage permission. The
     * negative button opens the gallery, which needs storage permission. The dialog is dismissed
     * only when its check passes, so it stays open while permission is missing.
     */
    private void photoChooseDialog() {
        PhotoChooseDialog dialog = new PhotoChooseDialog(getActivity());
        dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                if (CommonUtils.checkCameraPermission(getActivity())
                        && CommonUtils.checkExternalStoragePermission(getActivity())) {
                    openCamera();
                    dialog.dismiss();
                }
            }
        });
        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                if (CommonUtils.checkExternalStoragePermission(getActivity())) {
                    openGallery();
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    private void addressChooseDialog() {
        // Falls back to parsing on the UI thread when the background load has not finished yet or
        // produced an empty list.
        if (mAddressData == null || mAddressData.size() == 0) {
            initAddressData();
        }
        AddressPicker picker = new AddressPicker(getActivity(), mAddressData);
        // Only province and city are kept, so the county level is hidden.
        picker.setHideCounty(true);
        picker.setCancelTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setSubmitTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
        picker.setTextColor(CommonUtils.getColor(R.color.kk_font_et),
                CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setOnAddressPickListener(new AddressPicker.OnAddressPickListener() {
            @Override
            public void onAddressPicked(String province, String city, String county) {
                // mProvince and mCity, not the address text, are what checkInput validates and
                // commitInfo posts.
                mProvince = province;
                mCity = city;
                mArrayCurrInfos[5] = province;
                mArrayCurrInfos[6] = city;
                mTvAddress.setText(province + city);
            }

            @Override
            public void onAddressPicked(String province, String city, String county, String cityCode) {

            }
        });
        picker.show();
    }

    /**
     * AsyncTask.execute runs the runnable on the AsyncTask serial executor, off the UI thread.
     */
    private void preAsyncTaskAddressData() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                initAddressData();
            }
        });
    }

    /**
     * Parses assets/city.json into Province objects in a local list and publishes it with a single
     * assignment, so a reader never sees a half-filled list.
     */
    private void initAddressData() {
        ArrayList<AddressPicker.Province> data = new ArrayList<>();
        String json = AssetsUtils.readText(getActivity(), "city.json");
        data.addAll(JSON.parseArray(json, AddressPicker.Province.class));
        mAddressData = data;
    }
    /**
     * 打开相机
     */
    public void openCamera() {
        // Passes both camera target files together with the flag. On the result, flag 1 looks for
        // mFileCamera and any other flag looks for mFileCertCamera.
        ActivityControl.getInstance().startImageCaptureActivity(this, mPhotoChooseFlag, mFileCamera,mFileCertCamera, CAMERA_REQUEST_CODE);
    }

    /**
     * 打开图库
     */
    public void openGallery() {
        ActivityControl.getInstance().startGalleryActivity(this, IMAGE_REQUEST_CODE);
    }

    /**
     * 裁剪图片
     * @param uri 图片uri
     */
    public void cropImage(Uri uri) {
        // The crop output goes to mFileCrop, which is read back when RESULT_REQUEST_CODE returns.
        ActivityControl.getInstance().startCropActivity(this,uri, mFileCrop, RESULT_REQUEST_CODE);
    }

    /**
     * Avatar flow: camera or gallery, then crop, then setImageToView. Certificate flow: camera or
     * gallery, then setImageToView directly. Every result code other than RESULT_CANCELED is
     * processed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_CANCELED){
            switch (requestCode) {
                case CAMERA_REQUEST_CODE:// 拍照操作
                    if(mPhotoChooseFlag == 1){
                        if (mFileCamera != null && mFileCamera.exists()) {
                            cropImage(Uri.fromFile(mFileCamera));
                        }
                    }else{
                        if (mFileCertCamera != null && mFileCertCamera.exists()) {
                            setImageToView(Uri.fromFile(mFileCertCamera));
                        }
                    }
                    break;
                case IMAGE_REQUEST_CODE:// 访问相册完成
                    Uri uri = data.getData();
                    if(mPhotoChooseFlag == 1){
                        if(uri != null){
                            // The gallery Uri is turned into a file path so the crop step gets a
                            // file Uri. A path that cannot be resolved ends the flow with a toast.
                            String path = PersonalManager.getInstance().getPathByUri(getActivity(), uri);
                            if(!TextUtils.isEmpty(path)){
                                cropImage(Uri.fromFile(new File(path)));
                            }else{
                                CommonUtils.showToast("无法加载此图片");
                            }
                        }
                    }else{
                        // For the certificate the gallery Uri is decoded as is; setImageToView
                        // ignores a null Uri.
                        setImageToView(uri);
                    }
                    break;
                case RESULT_REQUEST_CODE:// 图片裁剪完成
                    // Only the avatar flow goes through cropping, so the flag is checked again
                    // here.
                    if(mPhotoChooseFlag == 1){
                        if (mFileCrop!= null && mFileCrop.exists()) {
                            setImageToView(Uri.fromFile(mFileCrop));
                        }
                    }
                    break;
            }
        }
        // The superclass is called for every request, including cancelled ones.
        super.onActivityResult(requestCode,resultCode,data);
    }
    /**
     * 显示选择的图片
     * @param uri 图片
     */
    public void setImageToView(Uri uri) {
        // For an avatar the whole image is decoded, and the camera overlay icon is hidden once a
        // bitmap shows. For a certificate the image is decoded within 1280x720 and then scaled to
        // the thumbnail size, with the thumbnail shown only when scaling produced one.
        if (mPhotoChooseFlag == 1 && uri != null) {
            Bitmap bitmap = BitmapUtils.decodeBitmapByUri(uri);
            if (bitmap != null) {
                mBmAvatar = bitmap;
                mCiAvatar.setImageBitmap(mBmAvatar);
                mIvCamera.setVisibility(View.INVISIBLE);
            }
        } else if(mPhotoChooseFlag == 2 && uri != null){
            mBmUploadCert = BitmapUtils.decodeSampledBitmap(uri, 1280, 720);
            mBmViewCert = BitmapUtils.zoomBitmap(mBmUploadCert, mCertWidth, mCertHeight, true);
            if(mBmViewCert != null){
                mIvUploadCert.setImageBitmap(mBmViewCert);
            }
        }
    }

    /**
     * Refreshes the four text slots, then reports an edit when any non-empty slot differs from the
     * snapshot, or when either new photo exists. Empty slots are skipped, so clearing a field or
     * never touching a picker does not count. For example, an original last name "A" compared with
     * "A" or "" is no edit, but compared with "B" it is.
     */
    private boolean isModify() {
        mArrayCurrInfos[0] = mEtLastName.getText().toString().trim();
        mArrayCurrInfos[1] = mEtFirstName.getText().toString().trim();
        mArrayCurrInfos[10] = mEtSchool.getText().toString().trim();
        mArrayCurrInfos[11] = mEtCertNo.getText().toString().trim();
        for (int i = 0; i < mArrayCurrInfos.length; i++) {
            if (!TextUtils.isEmpty(mArrayCurrInfos[i]) && !mArrayCurrInfos[i].equals(mArrayPreInfos[i])) {
                return true;
            }
        }
        if(mBmAvatar!=null || mBmUploadCert!=null){
            return true;
        }
        return false;
    }

    /**
     * Shows the loading indicator, which the response callback closes. Photos are added as JPEG
     * bytes only when newly chosen. Picker texts are turned into server codes through
     * PersonalManager, and address values come from mProvince and mCity.
     */
    private void commitInfo(
            final String lastName, final String firstName,
            final String gender, final String experience,
            final String degree, final String grade,
            final String subject, final String textbook,
            final String school, final String certNo) {
        CommonUtils.showLoading(getActivity());
        PersonalManager pm = PersonalManager.getInstance();
        RequestParams params = new RequestParams();
        if (mBmAvatar != null) {
            params.put("avatar",
                    BitmapUtils.bmpToByteArrayIs(mBmAvatar, false),
                    "image/jpeg");
        }
        params.put("lastName", lastName);
        params.put("firstName", firstName);
        params.put("degree", pm.degreeStr2Int(degree));
        params.put("gender", pm.genderStr2Int(gender));
        // Strips the display unit: "5年" is posted as "5".
        params.put("experience", experience.replace("年",""));
        params.put("province", mProvince);
        params.put("city", mCity);
        params.put("grade", pm.gradeStr2Int(grade));
        params.put("subject", pm.subjectStr2Int(subject));
        params.put("edVer", pm.textbookStr2Int(textbook));
        params.put("school", school);
        params.put("certNo", certNo);
        if (mBmUploadCert != null) {
            params.put("certPic",
                    BitmapUtils.bmpToByteArrayIs(mBmUploadCert, false),
                    "image/jpeg");
        }
        // The user id is part of the request path, and the response arrives as a JSON object, or
        // null on failure.
        HttpControl.getInstance().requestJson(
                "https://server.example/kkServer20/teacher/" + pm.getUserInfo().getId(), params,
                new HttpControl.JsonResponseListener() {
                    @Override
                    public void onResult(int statusCode, JSONObject jsonObject) {
                        CommonUtils.closeLoading();
                        if (jsonObject == null) {
                            CommonUtils.showToast(R.string.kk_net_error);
                        } else {
                            // A missing errorCode counts as -1, that is, a failure.
                            int errorCode = jsonObject.optInt("errorCode", -1);
                            if(errorCode == 0){
                                // The account status nested under content.status is handed on to
                                // update PersonalManager.
                                JSONObject jo = jsonObject.optJSONObject("content");
                                jo = jo.optJSONObject("status");
                                commitSucc(lastName, firstName, gender, experience,
                                        degree, grade, subject, textbook,school, certNo, jo);
                            }else if(isAuditEnter){
                                CommonUtils.showToast(R.string.kk_hint_commit_info_failed);
                            }else{
                                CommonUtils.showToast(R.string.kk_hint_perfect_info_failed);
                            }
                        }
                    }
                });
    }

    /**
     * Order matters. The cache is updated first, then the account status, and only then does the
     * screen leave, so the next screen reads fresh data.
     */
    private void commitSucc(String lastName, String firstName, String gender,
                            String experience, String degree, String grade,
                            String subject, String textbook, String school,
                            String certNo, JSONObject jo){
        //1.将完善的信息保存至缓存
        updateUserCache(lastName, firstName, gender, experience,
                degree, grade, subject, textbook, school, certNo);
        //2.更新账户状态
        PersonalManager.getInstance().setStatusInfo(jo);
        //3.后续操作
        if(isAuditEnter){
            CommonUtils.showToast(R.string.kk_hint_commit_info_succ);
            // Each message is sent only when that fragment's static handler is non-null.
            if(AuditProgressFragment.mHandler!=null){
                AuditProgressFragment.mHandler.sendEmptyMessage(1);
            }
            if(PersonalFragment.mHandler!=null){
                PersonalFragment.mHandler.sendEmptyMessage(3);
            }
            getActivity().finish();
        }else{
            // In first-time mode the main activity is started and then all activities are finished
            // through BaseActivity.
            ActivityControl.getInstance().startMainActivity(getActivity());
            ((BaseActivity)getActivity()).finishAllActivity();
        }
    }

    /**
     * Mirrors the posted values into the cached UserInfo as display strings, not server codes, so
     * updateUI shows them next time. Bitmaps are replaced only when new ones were chosen. The
     * certificate is cached as the thumbnail, not the upload-sized bitmap.
     */
    private void updateUserCache(String lastName, String firstName, String gender, String experience, String degree, String grade, String subject, String textbook, String school, String certNo) {
        UserInfo uInfo = PersonalManager.getInstance().getUserInfo();
        uInfo.setLastName(lastName);
        uInfo.setFirstName(firstName);
        uInfo.setDegree(degree);
        uInfo.setGender(gender);
        uInfo.setExperience(experience.replace("年",""));
        uInfo.setProvince(mProvince);
        uInfo.setCity(mCity);
        uInfo.setGrade(grade);
        uInfo.setSubject(subject);
        uInfo.setTextbook(textbook);
        uInfo.setSchool(school);
        uInfo.setCertNO(certNo);
        if(mBmAvatar!=null){
            uInfo.setBmAvatar(mBmAvatar);
        }
        if(mBmViewCert!=null){
            uInfo.setBmCertPic(mBmViewCert);
        }
    }

    /**
     * Checks fields in form order. The first failure shows its hint and returns false, so only one
     * message appears per attempt. Both photos are required only outside audit mode, and the
     * address is checked through mProvince and mCity.
     */
    private boolean checkInput(String lastName, String firstName, String gender, String experience, String degree, String grade, String subject, String textbook, String school, String certNo) {
        if (mBmAvatar == null && !isAuditEnter) {
            CommonUtils.showToast(R.string.kk_hint_choose_avatar);
        } else if (TextUtils.isEmpty(lastName)) {
            CommonUtils.showToast(R.string.kk_hint_last_name);
        } else if (TextUtils.isEmpty(firstName)) {
            CommonUtils.showToast(R.string.kk_hint_first_name);
        } else if (TextUtils.isEmpty(gender)) {
            CommonUtils.showToast(R.string.kk_hint_gender);
        } else if (TextUtils.isEmpty(experience)) {
            CommonUtils.showToast(R.string.kk_hint_experience);
        } else if (TextUtils.isEmpty(degree)) {
            CommonUtils.showToast(R.string.kk_hint_degree);
        } else if (TextUtils.isEmpty(mProvince) || TextUtils.isEmpty(mCity)) {
            CommonUtils.showToast(R.string.kk_hint_address);
        } else if (TextUtils.isEmpty(grade)) {
            CommonUtils.showToast(R.string.kk_hint_grade);
        } else if (TextUtils.isEmpty(subject)) {
            CommonUtils.showToast(R.string.kk_hint_subject);
        } else if (TextUtils.isEmpty(textbook)) {
            CommonUtils.showToast(R.string.kk_hint_textbook);
        } else if (TextUtils.isEmpty(school)) {
            CommonUtils.showToast(R.string.kk_hint_school);
        } else if (TextUtils.isEmpty(certNo)) {
            CommonUtils.showToast(R.string.kk_hint_cert_no);
        } else if (mBmUploadCert == null && !isAuditEnter) {
            CommonUtils.showToast(R.string.kk_hint_cert_upload);
        } else {
            return true;
        }
        return false;
    }

    /**
     * The message gets 30 dp top and bottom margins. The negative listener submits through
     * commitBtClick, so validation still applies. The positive listener goes back without
     * submitting.
     */
    private void showSaveInfoDialog() {
        MyAlertDialog dialog = new MyAlertDialog(getActivity());
        dialog.setMessage(CommonUtils.getString(R.string.kk_hint_save_info));
        dialog.getParamsMessage().topMargin = CommonUtils.dp2px(30f);
        dialog.getParamsMessage().bottomMargin = CommonUtils.dp2px(30f);
        dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_no_save));
        dialog.setRightButtonText(CommonUtils.getString(R.string.kk_save));
        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                dialog.dismiss();
                commitBtClick();
            }
        });
        dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                dialog.dismiss();
                FragmentControl.getInstance().goBack(getActivity());
            }
        });
        dialog.show();
    }

    /**
     * The save prompt appears only when isModify finds an edit; otherwise the fragment goes back
     * straight away.
     */
    private void back() {
        if (isModify()) {
            showSaveInfoDialog();
        } else {
            FragmentControl.getInstance().goBack(getActivity());
        }
    }

    /**
     * 拦截返回操作，审核入口时走自己的返回逻辑
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only audit mode runs the custom back logic here. The method returns false in both modes.
        if(isAuditEnter){
            back();
        }
        return false;
    }

    /**
     * Acts only when focus is gained. The row highlight mirrors the click handling for the same
     * edit texts.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
            if(v == mEtLastName){
                changeBgRes(mLlLastName);
            }else if(v == mEtFirstName){
                changeBgRes(mLlFirstName);
            }else if(v == mEtSchool){
                changeBgRes(mLlSchool);
            }else if(v == mEtCertNo){
                changeBgRes(mLlCertNo);
            }
            // Only in audit mode, where fields hold pre-filled text. The runnable reads the length
            // when it runs, so the cursor lands after whatever text is there at that moment.
            if(isAuditEnter && v instanceof EditText){
                final EditText et = (EditText)v;
                // 延时将光标移到文本末尾
                GlobalHandler.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        et.setSelection(et.getText().length());
                    }
                },20);
            }
        }
    }

    /**
     * Keeps exactly one row highlighted by restoring the previous row's normal background first.
     * Passing the row that is already highlighted resets it and sets it again, so it stays
     * highlighted.
     */
    private void changeBgRes(LinearLayout ll){
        if(mViewPreFocus != null){
            mViewPreFocus.setBackgroundResource(R.drawable.kk_shape_perfect_et_bg_n);
        }
        ll.setBackgroundResource(R.drawable.kk_shape_perfect_et_bg_f);
        mViewPreFocus = ll;
    }
}
