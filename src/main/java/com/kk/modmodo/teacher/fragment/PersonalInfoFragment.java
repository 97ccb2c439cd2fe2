/*
 * Lets a teacher view and edit their profile, filling the form from the cached user record held by
 * the PersonalManager singleton and sending only edited values back to the server. Pickers, the
 * school and certificate-number fields, and photo results from camera, gallery or crop screens
 * each write into mArrayCurrInfos or the pending bitmaps. updateUI copies the loaded values into
 * mArrayPreInfos, and isModify compares the two arrays and the bitmaps when the user leaves. When
 * something changed, a dialog offers to save. commitInfo posts the edits as a multipart request,
 * and on success updateSucc writes them into the cached UserInfo, tells PersonalFragment and
 * closes the activity. City data is parsed from an asset on a background thread at creation, with
 * a synchronous fallback when the picker is opened before it is ready.
 */
package com.kk.modmodo.teacher.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.kk.dialog.AssetsUtils;
import com.kk.dialog.wheelpicker.picker.AddressPicker;
import com.kk.dialog.wheelpicker.picker.NumberPicker;
import com.kk.dialog.wheelpicker.picker.OptionPicker;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.dialog.BaseDialog;
import com.kk.modmodo.teacher.dialog.MyAlertDialog;
import com.kk.modmodo.teacher.dialog.PhotoChooseDialog;
import com.kk.modmodo.teacher.dialog.UpdateGradeDialog;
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
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is itself the click listener for the back button and the tappable rows, and the
 * focus listener for the two editable fields.
 */
public class PersonalInfoFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * These request codes go out with the launched camera, gallery and crop activities and come
     * back in onActivityResult, where they choose the handling branch, so the three values must
     * stay distinct.
     */
    public static final int IMAGE_REQUEST_CODE = 0;// 选择本地相册
    public static final int CAMERA_REQUEST_CODE = 1;// 拍照
    public static final int RESULT_REQUEST_CODE = 2;// 裁切结果

    /**
     * Hold the address currently shown: set from the cache in updateUI, then replaced by each pick
     * in the address dialog.
     */
    private String mProvince;
    private String mCity;

    /**
     * Both arrays share one index layout: 0 province, 1 city, 2 school, 3 experience, 4 grade, 5
     * certificate number, 6 textbook. mArrayPreInfos is the snapshot taken in updateUI.
     * mArrayCurrInfos stays null at an index until that value is edited, and only non-empty
     * entries count as edits or get sent.
     */
    private static final int CURR_INFO_LENGTH = 7;
    /**
     * Volatile because the list is written by the background task from preAsyncTaskAddressData and
     * read on the UI thread. The whole list is swapped in with one assignment, so a reader never
     * sees it half filled.
     */
    private volatile ArrayList<AddressPicker.Province> mAddressData;
    private String[] mArrayCurrInfos = new String[CURR_INFO_LENGTH];
    private String[] mArrayPreInfos = new String[CURR_INFO_LENGTH];

    /**
     * Fixed target files: mFileCamera and mFileCrop are used for the avatar capture and crop, and
     * mFileCertCamera for the certificate capture. The paths come from Constants.
     */
    private File mFileCamera;
    private File mFileCrop;
    private File mFileCertCamera;
    /**
     * Set to 1 when the avatar row is tapped and to 2 for the certificate row. onActivityResult
     * and setImageToView read it to decide where an incoming image goes, so it must be set before
     * a photo dialog opens.
     */
    private int mPhotoChooseFlag;

    /**
     * mBmAvatar and mBmUploadCert are the images sent by commitInfo. mBmViewCert is the small copy
     * shown in the form and stored in the cache. A non-null avatar or upload bitmap alone makes
     * isModify report a change.
     */
    private Bitmap mBmAvatar;
    private Bitmap mBmUploadCert;
    private Bitmap mBmViewCert;
    /**
     * Pixel size of the certificate thumbnail, derived from 60 by 40 dp in onCreate.
     */
    private int mCertWidth;
    private int mCertHeight;

    private CircularImageView mCiAvatar;
    private ImageButton mIbBack;
    private LinearLayout mLlAvatar;
    private TextView mTvName;
    private TextView mTvGender;
    private TextView mTvDegree;
    private TextView mTvPhone;
    private LinearLayout mLlAddress;
    private TextView mTvAddress;
    private EditText mEtSchool;
    private LinearLayout mLlExperience;
    private TextView mTvExperience;
    private LinearLayout mLlGrade;
    private TextView mTvGrade;
    private TextView mTvSubject;
    private LinearLayout mLlTextbook;
    private TextView mTvTextbook;
    private LinearLayout mLlCert;
    private ImageView mIvCert;
    private EditText mEtCertNo;
    private ImageView iv_grade_del;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the city list parse as early as possible, so the address picker normally finds
        // the data already loaded.
        preAsyncTaskAddressData();

        // Creates the parent directory of the avatar camera file if it is missing, so the camera
        // activity has somewhere to write.
        mFileCamera = new File(Constants.SD_PATH_AVATAR_CAMERA);
        mFileCrop = new File(Constants.SD_PATH_AVATAR_CROP);
        String parentPath = mFileCamera.getParent();
        if (!TextUtils.isEmpty(parentPath)) {
            File parentPathFile = new File(parentPath);
            if (!parentPathFile.exists()) {
                parentPathFile.mkdirs();
            }
        }

        // Same directory check for the certificate camera file, whose path may sit in a different
        // directory.
        mFileCertCamera = new File(Constants.SD_PATH_CERT_CAMERA);
        parentPath = mFileCertCamera.getParent();
        if (!TextUtils.isEmpty(parentPath)) {
            File parentPathFile = new File(parentPath);
            if (!parentPathFile.exists()) {
                parentPathFile.mkdirs();
            }
        }

        // dp2px converts the thumbnail size for the current screen density. For example, at a
        // density of 2.0 this gives 120 by 80 pixels.
        mCertWidth = CommonUtils.dp2px(60);
        mCertHeight = CommonUtils.dp2px(40);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewFragment = inflater.inflate(R.layout.kk_fragment_personal_info, container, false);

        initView();
        // An empty subject map is taken to mean the option lists have not been fetched yet, so
        // they are requested now. Textbook choices come from the same manager.
        if (PersonalManager.getInstance().getMapSubjects().size() <= 0) {
            PersonalManager.getInstance().getInfoOpts(this, null);
        }

        return mViewFragment;
    }

    /**
     * Looks up every view and attaches this fragment as listener. updateUI runs last because it
     * writes into the views just found.
     */
    private void initView() {
        TextView tvTitle = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tvTitle.setText(R.string.kk_title_personal_info);

        mIbBack = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        mIbBack.setOnClickListener(this);

        mLlAvatar = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_avatar);
        mLlAvatar.setOnClickListener(this);
        mCiAvatar = (CircularImageView) mViewFragment.findViewById(R.id.kk_iv_avatar);
        mTvName = (TextView) mViewFragment.findViewById(R.id.kk_tv_name);
        mTvGender = (TextView) mViewFragment.findViewById(R.id.kk_tv_gender);
        mTvDegree = (TextView) mViewFragment.findViewById(R.id.kk_tv_degree);
        mTvPhone = (TextView) mViewFragment.findViewById(R.id.kk_tv_phone);
        mLlAddress = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_address);
        mLlAddress.setOnClickListener(this);
        mTvAddress = (TextView) mViewFragment.findViewById(R.id.kk_tv_address);
        mEtSchool = (EditText) mViewFragment.findViewById(R.id.kk_tv_school);
        mEtSchool.setOnFocusChangeListener(this);
        mLlExperience = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_experience);
        mLlExperience.setOnClickListener(this);
        mTvExperience = (TextView) mViewFragment.findViewById(R.id.kk_tv_experience);
        mLlGrade = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_grade);
        mLlGrade.setOnClickListener(this);
        mTvGrade = (TextView) mViewFragment.findViewById(R.id.kk_tv_grade);
        mTvSubject = (TextView) mViewFragment.findViewById(R.id.kk_tv_subject);
        mLlTextbook = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_textbook);
        mLlTextbook.setOnClickListener(this);
        mTvTextbook = (TextView) mViewFragment.findViewById(R.id.kk_tv_textbook);
        mLlCert = (LinearLayout) mViewFragment.findViewById(R.id.kk_ll_cert);
        mLlCert.setOnClickListener(this);
        mIvCert = (ImageView) mViewFragment.findViewById(R.id.kk_iv_cert);
        iv_grade_del = (ImageView) mViewFragment.findViewById(R.id.iv_grade_del);
        mEtCertNo = (EditText) mViewFragment.findViewById(R.id.kk_tv_cert_no);
        mEtCertNo.setOnFocusChangeListener(this);

        iv_grade_del.setOnClickListener(this);

        updateUI();
    }

    // 根据用户资料填充界面
    private void updateUI() {
        // Assumes PersonalManager already holds a non-null UserInfo.
        UserInfo userInfo = PersonalManager.getInstance().getUserInfo();

        // A bitmap cached by an earlier save in this session wins over reloading the avatar URL.
        // With an empty URL, the layout's default image stays.
        String avatar = userInfo.getAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            Bitmap bm = userInfo.getBmAvatar();
            if (bm != null) {
                mCiAvatar.setImageBitmap(bm);
            } else {
                ImageLoader.getInstance().displayImage(avatar, mCiAvatar);
            }
        }

        // Joins the family name and given name with no separator.
        mTvName.setText(userInfo.getLastName() + userInfo.getFirstName());
        mTvGender.setText(userInfo.getGender());
        mTvDegree.setText(userInfo.getDegree());
        mTvPhone.setText(userInfo.getPhone());

        mProvince = userInfo.getProvince();
        mCity = userInfo.getCity();
        // Shows province and city joined by a middle dot, for example "A · B".
        mTvAddress.setText(mProvince + " · " + mCity);

        mEtSchool.setText(userInfo.getSchool());
        mTvExperience.setText(userInfo.getExperience() + "年");

        // Only the first character of the stored grade decides the label. Anything not starting
        // with "初" shows the primary-school label.
        if (userInfo.getGrade().startsWith("初")) {
            mTvGrade.setText("初中（6-9年级）");
        } else {
            mTvGrade.setText("小学（1-5年级）");
        }

        mTvSubject.setText(userInfo.getSubject());
        mTvTextbook.setText(userInfo.getTextbook());
        mEtCertNo.setText(userInfo.getCertNO());

        String certPic = userInfo.getCertPic();
        if (!TextUtils.isEmpty(certPic)) {
            Bitmap bm = userInfo.getBmCertPic();
            if (bm != null) {
                mIvCert.setImageBitmap(bm);
            } else {
                ImageLoader.getInstance().displayImage(certPic,  mIvCert);
            }
        }

        // 保存用户的原始资料
        mArrayPreInfos[0] = userInfo.getProvince();
        mArrayPreInfos[1] = userInfo.getCity();
        mArrayPreInfos[2] = userInfo.getSchool();
        mArrayPreInfos[3] = userInfo.getExperience();
        mArrayPreInfos[4] = userInfo.getGrade();
        mArrayPreInfos[5] = userInfo.getCertNO();
        mArrayPreInfos[6] = userInfo.getTextbook();

    }

    /**
     * Leaving with edits asks whether to save first. Otherwise the fragment pops straight away.
     */
    private void back() {
        if (isModify()) {
            showSaveInfoDialog();
        } else {
            FragmentControl.getInstance().goBack(getActivity());
        }
    }

    /**
     * Every key press, not only Back, goes through back(). The false return is passed on to
     * whatever code dispatches keys to this fragment.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        back();
        return false;
    }

    /**
     * Rows are told apart by identity against the stored view fields. The grade row has no action,
     * and the delete icon beside it opens UpdateGradeDialog.
     */
    @Override
    public void onClick(View v) {
        if (v == mIbBack) {
            back();
        } else if (v == mLlAvatar) {
            // The flag is set before the dialog opens, because the result that comes back later is
            // routed by it.
            mPhotoChooseFlag = 1;
            photoChooseDialog();
        } else if (v == mLlAddress) {
            addressChooseDialog();
        } else if (v == mLlGrade) {

        } else if (v == mLlTextbook) {
            // Textbook names are the keys of the manager's textbook map. The picker opens only
            // when at least one exists and the first is non-empty, which guards against the lists
            // not yet being fetched.
            String[] textbookArray = getStrArrayByMap(PersonalManager.getInstance().getMapTextBooks());
            if (textbookArray != null) {
                if (textbookArray.length > 0 && !TextUtils.isEmpty(textbookArray[0])) {
                    optionPickerDialog(mTvTextbook, textbookArray, 6);
                }
            }
        } else if (v == mLlCert) {
            mPhotoChooseFlag = 2;
            photoChooseDialog();
        } else if (v == mLlExperience) {
            numberPickerDialog(mTvExperience);
        } else if (v == iv_grade_del) {
            UpdateGradeDialog dialog = new UpdateGradeDialog(getContext());
            dialog.show();
        }
    }

    /**
     * Copies the map's keys into an array in the map's own iteration order. An empty map gives an
     * empty array, never null.
     */
    private String[] getStrArrayByMap(Map<String, String> map) {
        String subject;
        int index = 0;
        String[] strArray = new String[map.size()];
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            subject = iterator.next();
            strArray[index] = subject;
            ++index;
        }
        return strArray;
    }

    /**
     * A generic single-choice picker: the chosen text is shown in textView and recorded at the
     * given index of mArrayCurrInfos, which onClick passes as 6 for the textbook.
     */
    private void optionPickerDialog(final TextView textView, final String[] strArray, final int index) {
        OptionPicker picker = new OptionPicker(getActivity(), strArray);
        picker.setCancelTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setSubmitTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
        picker.setTextColor(CommonUtils.getColor(R.color.kk_font_et), CommonUtils.getColor(R.color.kk_main_tab_default));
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
        // Experience is limited to 1 through 40.
        picker.setRange(1, 40);
        picker.setLabel("年");
        picker.setCancelTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setSubmitTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
        picker.setTextColor(CommonUtils.getColor(R.color.kk_font_et), CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setOnOptionPickListener(new OptionPicker.OnOptionPickListener() {
            @Override
            public void onOptionPicked(String option) {
                // The unit is added only for display. Picking "12" shows "12年" but stores "12" at
                // index 3, which is what commitInfo sends.
                String str = option + "年";
                textView.setText(str);
                mArrayCurrInfos[3] = option;
            }
        });
        picker.show();
    }

    /**
     * 头像上传方式选择对话框
     */
    private void photoChooseDialog() {
        // The positive button opens the camera and the negative one the gallery. If a permission
        // check fails, the click returns early and the dialog stays open.
        PhotoChooseDialog dialog = new PhotoChooseDialog(getActivity());
        dialog.setPositiveButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                if (!CommonUtils.checkCameraPermission(getActivity())) {
                    return;
                }
                if (!CommonUtils.checkExternalStoragePermission(getActivity())) {
                    return;
                }
                openCamera();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                if (!CommonUtils.checkExternalStoragePermission(getActivity())) {
                    return;
                }
                openGallery();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 城市选择对话框
     */
    private void addressChooseDialog() {
        // If the background parse has not finished or produced nothing, the asset is parsed here
        // on the UI thread before the picker is built.
        if (mAddressData == null || mAddressData.size() == 0) {
            // 如果用户未正常加载城镇列表信息，则手动加载一次
            initAddressData();
        }
        AddressPicker picker = new AddressPicker(getActivity(), mAddressData);
        // Only province and city are chosen. The county passed to the listener is ignored.
        picker.setHideCounty(true);
        picker.setCancelTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setSubmitTextColor(CommonUtils.getColor(R.color.kk_record_countdown));
        picker.setTextColor(CommonUtils.getColor(R.color.kk_font_et), CommonUtils.getColor(R.color.kk_main_tab_default));
        picker.setOnAddressPickListener(new AddressPicker.OnAddressPickListener() {
            @Override
            public void onAddressPicked(String province, String city, String county) {
                mTvAddress.setText(province + " · " + city);
                mArrayCurrInfos[0] = province;
                mArrayCurrInfos[1] = city;

                mProvince = province;
                mCity = city;
            }

            // The overload that also carries a city code has no action, so only the three-argument
            // callback updates the form.
            @Override
            public void onAddressPicked(String province, String city, String county, String cityCode) {

            }
        });
        picker.show();
    }

    /**
     * Runs on AsyncTask's shared serial executor.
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
     * Reads city.json from the assets through the current activity and parses it with fastjson
     * into Province objects. The result is built in a local list and published to mAddressData
     * only once it is complete.
     */
    private void initAddressData() {
        ArrayList<AddressPicker.Province> addressData = new ArrayList<>();
        String json = AssetsUtils.readText(getActivity(), "city.json");
        addressData.addAll(JSON.parseArray(json, AddressPicker.Province.class));
        mAddressData = addressData;
    }

    /**
     * 打开摄像头
     */
    public void openCamera() {
        // Both camera files and the flag are handed over, so the helper can pick the target file
        // for an avatar or a certificate capture.
        ActivityControl.getInstance().startImageCaptureActivity(this, mPhotoChooseFlag, mFileCamera, mFileCertCamera, CAMERA_REQUEST_CODE);
    }

    /**
     * 打开相册
     */
    public void openGallery() {
        ActivityControl.getInstance().startGalleryActivity(this, IMAGE_REQUEST_CODE);
    }

    /**
     * 裁剪图片
     *
     * @param uri
     */
    public void cropImage(Uri uri) {
        // The crop is written to mFileCrop, which the RESULT_REQUEST_CODE branch reads back.
        ActivityControl.getInstance().startCropActivity(this, uri, mFileCrop, RESULT_REQUEST_CODE);
    }

    /**
     * 拍照和相册选择图片完成后
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode 为 0 表示用户取消了图片的选取
        if (resultCode != 0) {
            Uri uri;
            String picPath;
            // 根据请求码区分结果来源
            switch (requestCode) {
                // Gallery pick: an avatar is resolved to a file path and sent to cropping, with a
                // toast when no path can be found. A certificate URI is shown directly with no
                // crop.
                case IMAGE_REQUEST_CODE:
                    uri = data.getData();
                    if (mPhotoChooseFlag == 1) {
                        if (uri != null) {
                            picPath = PersonalManager.getInstance().getPathByUri(getActivity(), uri);
                            if (!TextUtils.isEmpty(picPath)) {
                                cropImage(Uri.fromFile(new File(picPath)));
                            } else {
                                CommonUtils.showToast("无法加载此图片");
                            }
                        }
                    } else {
                        setImageToView(uri);
                    }

                    break;
                // Camera result: the photo is read back from the file passed to the camera. The
                // avatar goes through cropping first, while the certificate is shown as it is. A
                // missing file means nothing was captured and is ignored.
                case CAMERA_REQUEST_CODE:
                    if (mPhotoChooseFlag == 1) {
                        if (mFileCamera != null && mFileCamera.exists()) {
                            cropImage(Uri.fromFile(mFileCamera));
                        }
                    } else {
                        if (mFileCertCamera != null && mFileCertCamera.exists()) {
                            setImageToView(Uri.fromFile(mFileCertCamera));
                        }
                    }
                    break;
                // Crop results are used only for the avatar, since certificates never go through
                // the crop step.
                case RESULT_REQUEST_CODE:
                    if (mPhotoChooseFlag == 1) {
                        if (mFileCrop != null && mFileCrop.exists()) {
                            setImageToView(Uri.fromFile(mFileCrop));
                        }
                    }

                    break;
            }
        }

        // The superclass is called for every result, including cancelled ones and unknown request
        // codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 显示并保存选取的图片数据
     *
     * @param uri
     */
    public void setImageToView(Uri uri) {
        // Flag 1 decodes the cropped image at full size into mBmAvatar. Flag 2 keeps two copies of
        // the certificate: a sampled decode bounded by 1280 by 720 for upload, and a copy scaled
        // to mCertWidth by mCertHeight for the thumbnail.
        Bitmap bitmap;
        if (mPhotoChooseFlag == 1) {
            if (uri != null) {
                bitmap = BitmapUtils.decodeBitmapByUri(uri);
                if (bitmap != null) {
                    mBmAvatar = bitmap;
                    mCiAvatar.setImageBitmap(bitmap);
                }
            }
        } else if (mPhotoChooseFlag == 2) {
            if (uri != null) {
                bitmap = BitmapUtils.decodeSampledBitmap(uri, 1280, 720);
                mBmUploadCert = bitmap;
                bitmap = BitmapUtils.zoomBitmap(mBmUploadCert, mCertWidth, mCertHeight, true);
                mBmViewCert = bitmap;
                if (mBmViewCert != null) {
                    mIvCert.setImageBitmap(mBmViewCert);
                }
            }
        }
    }

    private void commitInfo() {
        // The loading indicator is closed in the response listener, on both success and failure.
        CommonUtils.showLoading(getActivity());
        final PersonalManager pm = PersonalManager.getInstance();

        RequestParams params = new RequestParams();
        // The token is always sent. The avatar and certificate travel as JPEG bytes with an
        // image/jpeg part type.
        params.put("token", pm.getUserInfo().getToken());
        if (mBmAvatar != null) {
            params.put("avatar", BitmapUtils.bmpToByteArrayIs(mBmAvatar, false), "image/jpeg");
        }
        // Each text field is sent only if it was edited. Untouched fields are left out of the
        // request, so the server receives no value for them.
        if (!TextUtils.isEmpty(mArrayCurrInfos[3])) {
            params.put("experience", mArrayCurrInfos[3]);
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[0])) {
            params.put("province", mArrayCurrInfos[0]);
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[1])) {
            params.put("city", mArrayCurrInfos[1]);
        }
        // The grade goes out as a number chosen by the text's first character: "小" sends 5 and any
        // other text sends 9.
        if (!TextUtils.isEmpty(mArrayCurrInfos[4])) {
            if (mArrayCurrInfos[4].startsWith("小")) {
                params.put("grade", 5);
            } else {
                params.put("grade", 9);
            }
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[6])) {
            // Textbook names are mapped back to the server's integer edition code by
            // PersonalManager.
            params.put("edVer", pm.textbookStr2Int(mArrayCurrInfos[6]));
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[2])) {
            params.put("school", mArrayCurrInfos[2]);
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[5])) {
            params.put("certNo", mArrayCurrInfos[5]);
        }
        if (mBmUploadCert != null) {
            params.put("certPic", BitmapUtils.bmpToByteArrayIs(mBmUploadCert, false), "image/jpeg");
        }
        // The teacher id is formatted into the request path.
        int tid = pm.getUserInfo().getId();
        HttpControl.getInstance().requestJson(String.format("https://server.example/kkServer20/teacher/%s/profile", tid), params, new HttpControl.JsonResponseListener() {
            @Override
            public void onResult(int statusCode, JSONObject jsonObject) {
                CommonUtils.closeLoading();
                try {
                    // A null body is treated as a network error. optInt defaults to -1, so a
                    // missing errorCode counts as a failure, like any non-zero code.
                    if (jsonObject == null) {
                        CommonUtils.showToast(R.string.kk_net_error);
                    } else {
                        int errorCode = jsonObject.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            updateSucc(pm, jsonObject);
                        } else {
                            CommonUtils.showToast(R.string.kk_update_profile_failed);
                        }
                    }
                } catch (Exception ex) {
                    CommonUtils.showToast(R.string.kk_update_profile_failed);
                }
            }
        });
    }

    private void updateSucc(PersonalManager pm, JSONObject jsonObject) {
        CommonUtils.showToast(R.string.kk_update_profile_succ);

        // The cache is updated before the response is parsed, so the edited values are stored
        // locally even if the later reads throw.
        updateUserCache();

        // Rank and status come from content.teacher in the response and replace the cached values.
        JSONObject joContent = jsonObject.optJSONObject("content");
        JSONObject joTeacher = joContent.optJSONObject("teacher");
        pm.getUserInfo().setRank(joTeacher.optString("rank"));
        JSONObject joStatus = joTeacher.optJSONObject("status");
        pm.setStatusInfo(joStatus);

        // Notifies PersonalFragment through its static handler, if one exists, so it can refresh.
        if (PersonalFragment.mHandler != null) {
            PersonalFragment.mHandler.sendEmptyMessage(3);
        }

        // Finishes the whole host activity rather than popping this fragment.
        getActivity().finish();
    }

    /**
     * Both buttons dismiss the dialog first. The listener registered as negative saves through
     * commitInfo, and the positive one leaves without saving.
     */
    private void showSaveInfoDialog() {
        MyAlertDialog dialog = new MyAlertDialog(getActivity());
        dialog.setMessage(CommonUtils.getString(R.string.kk_hint_save_info));
        dialog.getParamsMessage().topMargin = CommonUtils.dp2px(30);
        dialog.getParamsMessage().bottomMargin = CommonUtils.dp2px(30);

        dialog.setLeftButtonText(CommonUtils.getString(R.string.kk_no_save));
        dialog.setRightButtonText(CommonUtils.getString(R.string.kk_save));
        dialog.setNegativeButtonOnClickListener(new BaseDialog.OnClickListener() {
            @Override
            public void onClick(BaseDialog dialog) {
                dialog.dismiss();
                commitInfo();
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
     * Reports a change when any non-empty current value differs from its snapshot, or when a new
     * avatar or certificate image is pending. For example, picking 5 years against a stored "3"
     * returns true. With no picks, unchanged text fields and no images, it returns false.
     */
    private boolean isModify() {
        boolean isModify = true;
        // 用户添加的是否有效信息
        mArrayCurrInfos[2] = mEtSchool.getText().toString().trim();
        mArrayCurrInfos[5] = mEtCertNo.getText().toString().trim();
        // Empty entries are skipped, so clearing a field never counts as a change, and commitInfo
        // never sends it.
        for (int i = 0; i < mArrayCurrInfos.length; i++) {
            if (!TextUtils.isEmpty(mArrayCurrInfos[i])) {
                if (!mArrayCurrInfos[i].equals(mArrayPreInfos[i])) {
                    return isModify;
                }
            }
        }

        // Reached only when no text value changed, so the result then depends on the pending
        // images alone.
        if (mBmAvatar == null && mBmUploadCert == null) {
            isModify = false;
        }
        return isModify;
    }

    /**
     * Mirrors commitInfo: only non-empty edits overwrite the cache. The bitmaps are stored so that
     * updateUI can show them without reloading from their URLs.
     */
    private void updateUserCache() {
        UserInfo uInfo = PersonalManager.getInstance().getUserInfo();
        if (!TextUtils.isEmpty(mArrayCurrInfos[3])) {
            uInfo.setExperience(mArrayCurrInfos[3]);
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[0])) {
            uInfo.setProvince(mArrayCurrInfos[0]);
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[1])) {
            uInfo.setCity(mArrayCurrInfos[1]);
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[4])) {
            uInfo.setGrade(mArrayCurrInfos[4]);
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[6])) {
            uInfo.setTextbook(mArrayCurrInfos[6]);
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[2])) {
            uInfo.setSchool(mArrayCurrInfos[2]);
        }
        if (!TextUtils.isEmpty(mArrayCurrInfos[5])) {
            uInfo.setCertNO(mArrayCurrInfos[5]);
        }
        if (mBmAvatar != null) {
            uInfo.setBmAvatar(mBmAvatar);
        }
        // The thumbnail copy, not the larger upload copy, is what gets cached.
        if (mBmViewCert != null) {
            uInfo.setBmCertPic(mBmViewCert);
        }
    }

    /**
     * When an edit field gains focus, its cursor is moved to the end of the existing text.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && v instanceof EditText) {
            final EditText et = (EditText) v;
            // The move is posted with a 20 ms delay, so it runs after the focus change has been
            // handled rather than inside the callback.
            GlobalHandler.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    et.setSelection(et.getText().length());
                }
            }, 20);
        }
    }
}
