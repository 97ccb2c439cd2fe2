/*
 * Shows a photo file scaled to fit a padded preview, lets the user rotate it in quarter turns and
 * pick a crop rectangle, then writes the result as a JPEG and uploads it as a picture annotation.
 * Inputs arrive as intent extras in onCreate. The bitmap is decoded only on the first window
 * focus, when the preview has its laid-out size, and calculateBmShowSize then derives the
 * displayed size and the display-to-bitmap ratio that cropClick relies on. cropClick picks one of
 * three upload requests from the review flag and mPostilType. Each success handler either sends
 * the new path to AddVoiceFragment's handler or appends an annotation to the shared page list and
 * opens the voice screen, then closes this screen.
 */
package com.kk.modmodo.teacher.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PageItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.fragment.AddVoiceFragment;
import com.kk.modmodo.teacher.personal.CheckHomeworkManager;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.Constants;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 拍照或相册获取图片后的图片裁剪界面
 */
public class PhotoCropActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mIvPreview, mIvReCamera, mIvOK, mIvRotate;
    private CropImageView mCropImageView;
    private Bitmap mBitmap;
    private String mFilePath;
    /**
     * mImgId is sent as the image id by uploadMark, as the review id by uploadFuheMark and as the
     * mark id by updateMarkType. mRotate holds the rotation in degrees: 0, 90, 180 or 270.
     */
    private int mPreviewPadding, mPreViewWidth, mPreViewHeight, mRotate, mImgId, mPageIndex, mPostilType;
    private int mBmShowWidth, mBmShowHeight;
    /**
     * After calculateBmShowSize this holds bitmap pixels per displayed pixel, which cropClick uses
     * to map the crop rectangle onto the bitmap.
     */
    private double mProportion;
    /**
     * Guards the one-time decode in onWindowFocusChanged.
     */
    private boolean isFirstHasFocus = true;
    /**
     * Annotation position from the caller, 1 when the extra is absent. It is passed unchanged to
     * the upload request and to new PostilItem objects.
     */
    private float mX, mY;
    /**
     * When true, a successful upload only sends the new path to AddVoiceFragment instead of adding
     * a new annotation to the page list.
     */
    private boolean isReplaceImg;
    private boolean isFuhePostil;//是否是复核


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kk_activity_photo_crop);
        Intent intent = getIntent();
        if (intent != null) {
            // data is the image file path, data2 the id whose meaning depends on the branch chosen
            // in cropClick, and data5 the index into the shared page list.
            mFilePath = intent.getStringExtra("data");
            isReplaceImg = intent.getBooleanExtra("data1", false);
            mImgId = intent.getIntExtra("data2", 0);
            mX = intent.getFloatExtra("data3", 1);
            mY = intent.getFloatExtra("data4", 1);
            mPageIndex = intent.getIntExtra("data5", 0);
            mPostilType = intent.getIntExtra("data6", 0);
            //复核
            isFuhePostil = intent.getBooleanExtra("data7", false);
        }
        // Padding kept on every side of the preview; both decoding and fitting subtract it twice
        // from each dimension.
        mPreviewPadding = CommonUtils.dp2px(20);
        initView();
    }

    private void initView() {
        mIvPreview = (ImageView) findViewById(R.id.kk_iv_preview);
        mCropImageView = (CropImageView) findViewById(R.id.kk_iv_crop_rect);
        mIvReCamera = (ImageView) findViewById(R.id.kk_iv_recamera);
        mIvReCamera.setOnClickListener(this);
        mIvOK = (ImageView) findViewById(R.id.kk_iv_ok);
        mIvOK.setOnClickListener(this);
        mIvRotate = (ImageView) findViewById(R.id.kk_iv_rotate);
        mIvRotate.setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // View sizes are zero before layout, so the decode waits for the first focus. Later focus
        // changes, such as returning from another screen, do not decode again.
        if (hasFocus && this.isFirstHasFocus) {
            this.isFirstHasFocus = false;
            this.mPreViewWidth = this.mIvPreview.getWidth() ;
            this.mPreViewHeight = this.mIvPreview.getHeight() ;
            if (!TextUtils.isEmpty(this.mFilePath)) {
                // Sampling to the padded preview bounds keeps the decoded bitmap near display size
                // rather than full file resolution.
                this.mBitmap = BitmapUtils.decodeSampledBitmap(mFilePath, this.mPreViewWidth - this.mPreviewPadding *2, this.mPreViewHeight - this.mPreviewPadding *2);
                this.mIvPreview.setImageBitmap(this.mBitmap);
                if (this.mBitmap == null) {
                    CommonUtils.showToast("图片加载失败！");
                }
            } else {
                CommonUtils.showToast("图片加载失败！");
            }
            // Runs even when decoding failed; it has no effect on a null bitmap, and onClick then
            // ignores OK and rotate.
            calculateBmShowSize();
        }
    }

    //预览宽高算法 （有空白）
    private void calculateBmShowSize(){
        // Fits the bitmap into the padded preview, keeping its aspect ratio, and centers that area
        // as the crop view's draw rectangle. It leaves mProportion as bitmap width over displayed
        // width.
        if (mBitmap != null) {
            int mPhotoWidth = mBitmap.getWidth();
            int mPhotoHeight = mBitmap.getHeight();
            mProportion = 0;
            int bmShowWidth,bmShowHeight;
            int tempW = mPreViewWidth - mPreviewPadding * 2;
            int tempH = mPreViewHeight - mPreviewPadding * 2;
            // A bitmap that already fits keeps its size here, but the second pass below still
            // scales it up until it touches the padded bounds.
            if(mPhotoWidth <= tempW  && mPhotoHeight <= tempH){
                bmShowWidth = mPhotoWidth;
                bmShowHeight = mPhotoHeight;
            }else {
                mProportion = tempW * 1.0/ mPhotoWidth;
                if(mProportion > tempH * 1.0/mPhotoHeight) {
                    mProportion = tempH * 1.0/mPhotoHeight;
                }
                bmShowWidth = (int) (mPhotoWidth * mProportion);
                bmShowHeight = (int)(mPhotoHeight * mProportion);
            }

            // Whichever side is tighter decides the factor. Example: a padded area of 960x1480 and
            // a bitmap of 480x640 give 960/480 = 2.0 against 1480/640 = 2.3125, so 2.0 wins and
            // the display size becomes 960x1280.
            mProportion = tempW * 1.0/bmShowWidth;
            if(mProportion > tempH * 1.0/bmShowHeight){
                mProportion = tempH * 1.0/bmShowHeight;
            }
            mBmShowWidth = (int) (bmShowWidth * mProportion);
            mBmShowHeight = (int)(bmShowHeight * mProportion);
            //原图等比例缩放到适合预览框宽高的时候
            //x1=(mPreviewW - mBmShowW)/2  y1 = (mPreviewH - mBmShowH)/2
            //x2=x1+mBmShowW y2= y1+mBmShowH
            mProportion = mPhotoWidth * 1.0/mBmShowWidth;
            // With a 1080x1600 preview the example rectangle is left 60, top 160, right 1020,
            // bottom 1440. Integer division drops the half pixel when the gap is odd.
            this.mCropImageView.setDrawRectF((mPreViewWidth - mBmShowWidth)/2, (mPreViewHeight - mBmShowHeight)/2,
                    (mPreViewWidth - mBmShowWidth)/2 +mBmShowWidth, (mPreViewHeight - mBmShowHeight)/2 + mBmShowHeight);
        }
    }

    /**
     * 旋转图片
     */
    private void rotate() {
        // The counter wraps from 270 to 0, so after four turns cropClick treats the image as
        // unrotated and may reuse the original file.
        this.mRotate += 90;
        if (this.mRotate >= 360) {
            this.mRotate = 0;
        }
        Matrix matrix = new Matrix();
        // Each call rotates the current bitmap a further 90 degrees. Width and height swap, so the
        // display size and ratio are recomputed.
        matrix.postRotate(90);
        this.mBitmap = Bitmap.createBitmap(this.mBitmap, 0, 0, this.mBitmap.getWidth(), this.mBitmap.getHeight(), matrix, true);
        this.mIvPreview.setImageBitmap(this.mBitmap);
        calculateBmShowSize();
    }

    private void cropClick() {
        RectF cropRectF = this.mCropImageView.getCropRectF();
        String cropFilePath = this.mFilePath;
        //裁剪框与显示的整张图片一样大，即不裁剪
        if ((int) cropRectF.width() == mBmShowWidth && (int) cropRectF.height() == mBmShowHeight) {
            String path = Constants.SD_PATH_CHECKHOMEWORK_IMG;
            String fileName = System.currentTimeMillis() + ".jpg";
            // A rotated bitmap differs from the file on disk, so it is always written: quality 80
            // above the 300000 size threshold, otherwise 100.
            if (mRotate != 0) {
                if (BitmapUtils.getBitmapSize(mBitmap) > 300000) {
                    BitmapUtils.saveBitmap2SdCard(new File(path), fileName, mBitmap, 80);
                } else {
                    BitmapUtils.saveBitmap2SdCard(new File(path), fileName, mBitmap, 100);
                }
                cropFilePath = path + fileName;
            } else {
                //不裁剪
                //不旋转
                if (BitmapUtils.getBitmapSize(mBitmap) > 300000) {
                    BitmapUtils.saveBitmap2SdCard(new File(path), fileName, mBitmap, 80);
                    cropFilePath = path + fileName;
                }
            }
        } else {
            //bitmap.width = drawRectF.width() * mProportion; bitmap.height = drawRectF.height() * mProportion
            int bitmapW = this.mBitmap.getWidth();
            int bitmapH = this.mBitmap.getHeight();
            // Example with mProportion 0.5: a crop rect at left 100 and top 200, 400 wide and 300
            // tall, maps to x 50, y 100, width 200 and height 150 in bitmap pixels.
            int x = (int) (cropRectF.left * mProportion);
            int y = (int) (cropRectF.top * mProportion);
            int width = (int) (cropRectF.width() * mProportion);
            int height = (int) (cropRectF.height() * mProportion);
            // Coordinates are clamped so createBitmap stays within the bitmap. An origin outside
            // it restarts at 0, and a size that overhangs is cut at the edge.
            if(x < 0 || x > bitmapW){
                x = 0;
            }
            if(y < 0 || y > bitmapH){
                y = 0;
            }
            if(x + width > bitmapW){
                width = bitmapW - x;
            }
            if(y + height > bitmapH){
                height = bitmapH - y;
            }
            // Replaces mBitmap with the cropped region, so finish recycles the crop.
            this.mBitmap = Bitmap.createBitmap(this.mBitmap, x, y, width, height);
            String path = Constants.SD_PATH_CHECKHOMEWORK_IMG;
            String fileName = System.currentTimeMillis() + ".jpg";
            if (BitmapUtils.getBitmapSize(mBitmap) > 300000) {
                BitmapUtils.saveBitmap2SdCard(new File(path), fileName, mBitmap, 80);
            } else {
                BitmapUtils.saveBitmap2SdCard(new File(path), fileName, mBitmap, 100);
            }
            cropFilePath = path + fileName;
        }
        // Exactly one request is started. mPostilType 1 maps to mark type 9, and any other value
        // maps to 0.
        if (CommonUtils.isNetworkAvailable()) {
        //1.添加的是复核批注
            if(isFuhePostil){
                if (mPostilType == 1) {
                    uploadFuheMark(mImgId, 9, mX, mY, null, cropFilePath, -1);
                } else {
                    uploadFuheMark(mImgId, 0, mX, mY, null, cropFilePath, -1);
                }
          //2.添加的是题批注
            }else{
                // Outside review, type 1 changes an existing mark, so mImgId goes out as the mark
                // id. Type 0 creates a new mark on image mImgId.
                if (mPostilType == 1) {
                    //修改批注类型 接口返回subImg id
                    updateMarkType(mImgId, 9, null, cropFilePath, -1);
                } else {
                    uploadMark(mImgId, 0, mX, mY, null, cropFilePath, -1);
                }
            }
        } else {
            // OK was disabled in onClick, and without network no callback will re-enable it, so it
            // is done here.
            mIvOK.setEnabled(true);
            CommonUtils.showToast(R.string.kk_net_error);
        }
    }
    /**
     * 提交复核批注
     *
     * @param markTypeValue //批注额外类型标识，默认0表示主观题加拍照批注 9替身批注
     * @param x             批注坐标
     * @param y             批注坐标 0.0~1.0 的值
     * @param comment       文本点评（只有类型是点评时需要）
     * @param path          图片点评URI（点评类型是应答，批改和旧版本手机共用该字段）
     * @param seconds       语音点评 只有类型是点评
     */
    private void uploadFuheMark(int fuheId, int markTypeValue, float x, float y, String comment, String path, int seconds) {
        // Posts the mark type, position and optional text, image file and seconds to the review
        // endpoint for fuheId. Optional fields are added only when present, and -1 seconds means
        // no audio.
        try {
            CommonUtils.showLoading(this, R.style.kk_myLoading_fullscreen);
            RequestParams params = new RequestParams();
            params.put("markTypeValue", markTypeValue);
            params.put("x", x);
            params.put("y", y);
            if (!TextUtils.isEmpty(comment)) {
                params.put("comment", comment);
            }
            if (!TextUtils.isEmpty(path)) {
                params.put("file", new File(path), "image/jpeg");
            }
            if (seconds != -1) {
                params.put("seconds", seconds);
            }
            // 增加 fuhemark ,返回subImg
            String api_path = String.format("https://server.example/kkServer20/homework/teacher/%s/fuhe/%s", PersonalManager.getInstance().getUserInfo().getId(), fuheId);
            HttpControl.getInstance().requestJson(api_path, params, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject js) {
                    //如果Activity销毁
                    if(isFinishing())
                        return;
                    // The loading dialog and the OK button are restored before the body is
                    // inspected, so both are reset on every response that reaches this point.
                    mIvOK.setEnabled(true);
                    CommonUtils.closeLoading();
                    if (js == null) {
                        CommonUtils.showToast(R.string.kk_net_error);
                    } else {
                        // A missing errorCode reads as -1 and is reported as a failure.
                        int errorCode = js.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            JSONObject content = js.optJSONObject("content");
                            JSONObject jsonObject = content.optJSONObject("imgMark");
                            JSONObject jsonSub = jsonObject.optJSONObject("subImg");
                            int subImgId = jsonSub.optInt("id");
                            // Both mark types this method is called with take this branch. The
                            // review id, not an id returned by the server, becomes the annotation
                            // id in startAddVoiceFragment.
                            if (markTypeValue == 0 || markTypeValue == 9) {//如果提交的是主观题
                                if (isReplaceImg) {
                                    //如果添加图片批注 保存主观题图片批注 并且 返回
                                    sendMessage(path);
                                } else {
                                    //如果添加文字批注 保存图片批注 然后跳到addVoiceFragment
                                    startAddVoiceFragment(path, fuheId,subImgId);
                                }
                                finishCameraActivity();
                                finish();
                            }
                        } else {
                            CommonUtils.showToast(R.string.kk_add_postil_failed);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // An exception while building or sending the request undoes the loading state so the
            // user can tap OK again.
            mIvOK.setEnabled(true);
            CommonUtils.closeLoading();
            CommonUtils.showToast(R.string.kk_add_postil_failed);
            Logger.d("CheckHomeworkFragment uploadMark Exception:" + e.getMessage());
        }
    }


    /**
     * 提交 批注
     *
     * @param imgId         批注提交的图片id
     * @param markTypeValue //批注额外类型标识，默认0表示主观题加拍照批注 9替身批注
     * @param x             批注坐标
     * @param y             批注坐标 0.0~1.0 的值
     * @param comment       文本点评（只有类型是点评时需要）
     * @param path          图片点评URI（点评类型是应答，批改和旧版本手机共用该字段）
     * @param seconds       语音点评 只有类型是点评
     */
    private void uploadMark(int imgId, int markTypeValue, float x, float y, String comment, String path, int seconds) {
        // Creates a new mark on image imgId. Unlike uploadFuheMark, the image id is a form field
        // and the path ends in mark/0.
        try {
            CommonUtils.showLoading(this, R.style.kk_myLoading_fullscreen);
            RequestParams params = new RequestParams();
            params.put("imgId", imgId);
            params.put("markTypeValue", markTypeValue);
            params.put("x", x);
            params.put("y", y);
            if (!TextUtils.isEmpty(comment)) {
                params.put("comment", comment);
            }
            if (!TextUtils.isEmpty(path)) {
                params.put("file", new File(path), "image/jpeg");
            }
            if (seconds != -1) {
                params.put("seconds", seconds);
            }
            String api_path = String.format("https://server.example/kkServer20/homework/teacher/%s/mark/0", PersonalManager.getInstance().getUserInfo().getId());
            HttpControl.getInstance().requestJson(api_path, params, new HttpControl.JsonResponseListener() {
                @Override
                public void onResult(int statusCode, JSONObject js) {
                    //如果Activity销毁
                    if(isFinishing())
                        return;
                    mIvOK.setEnabled(true);
                    CommonUtils.closeLoading();
                    if (js == null) {
                        CommonUtils.showToast(R.string.kk_net_error);
                    } else {
                        int errorCode = js.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            JSONObject content = js.optJSONObject("content");
                            JSONObject jsonObject = content.optJSONObject("imgMark");
                            // The mark id assigned by the server is what startAddVoiceFragment
                            // stores, paired with the sub-image id.
                            int markId = jsonObject.optInt("id");
                            JSONObject jsonSub = jsonObject.optJSONObject("subImg");
                            int subImgId = jsonSub.optInt("id");
                            // cropClick calls this only with type 0, so a successful response
                            // always reaches the hand-off and closes the screen.
                            if (markTypeValue == 0) {
                                if (isReplaceImg) {
                                    //如果添加图片批注 保存主观题图片批注 并且 返回
                                    sendMessage(path);
                                } else {
                                    //如果添加文字批注 保存图片批注 然后跳到addVoiceFragment
                                    startAddVoiceFragment(path, markId,subImgId);
                                }
                                finishCameraActivity();
                                finish();
                            }
                        } else {
                            CommonUtils.showToast(R.string.kk_add_postil_failed);
                        }
                    }
                }
            });
        } catch (Exception e) {
            mIvOK.setEnabled(true);
            CommonUtils.closeLoading();
            CommonUtils.showToast(R.string.kk_add_postil_failed);
            Logger.d("CheckHomeworkFragment uploadMark Exception:" + e.getMessage());
        }
    }
    /**
     * 点评文字 语音 图片
     *
     * @param markId            批注id
     * @param markTypeValue     0正常批注 ,3:代表选择题点评类型,4：依赖原图点评，5手写点评，6依赖裁剪图点评 8复合批注，9替身批注
     * @param comment           文本点评（只有类型是点评时需要）
     * @param path              图片点评uri（点评类型是应答，批改和旧版本手机共用该字段）
     * @param seconds           语音批注需要（只有类型是点评时需要）
     */

    private void updateMarkType(int markId, int markTypeValue, String comment, String path, int seconds) {
        // Changes existing mark markId to the new type and attaches the image. The response
        // carries the updated mark and its new sub-image.
        try {
            CommonUtils.showLoading(this, R.style.kk_myLoading_fullscreen);
            RequestParams params = new RequestParams();
            params.put("newMarkType", markTypeValue);
            if (!TextUtils.isEmpty(comment)) {
                params.put("comment", comment);
            }
            if (!TextUtils.isEmpty(path)) {
                params.put("file", new File(path), "image/jpeg");
            }
            if (seconds != -1) {
                params.put("seconds", seconds);
            }
            String api_path = String.format("https://server.example/kkServer20/homework/teacher/%s/checkmark/%s", PersonalManager.getInstance().getUserInfo().getId(),markId);
            HttpControl.getInstance().requestJson(api_path, params, new HttpControl.JsonResponseListener() {

                @Override
                public void onResult(int statusCode, JSONObject js) {
                    //如果Activity销毁
                    if(isFinishing())
                        return;
                    mIvOK.setEnabled(true);
                    CommonUtils.closeLoading();
                    if (js == null) {
                        CommonUtils.showToast(R.string.kk_net_error);
                    } else {
                        int errorCode = js.optInt("errorCode", -1);
                        if (errorCode == 0) {
                            JSONObject content = js.optJSONObject("content");
                            JSONObject jsonObject = content.optJSONObject("imgMark");
                            int markId = jsonObject.optInt("id");
                            JSONObject jsonSub = jsonObject.optJSONObject("subImg");
                            int subImgId = jsonSub.optInt("id");
                            // cropClick passes only 9 here, so success always reaches the
                            // hand-off.
                            if (markTypeValue == 9) {
                                if (isReplaceImg) {
                                    //如果添加图片批注 保存主观题图片批注 并且 返回
                                    sendMessage(path);
                                } else {
                                    //如果添加文字批注 保存图片批注 然后跳到addVoiceFragment
                                    startAddVoiceFragment(path, markId,subImgId);
                                }
                              finishCameraActivity();
                                finish();
                            }
                        } else {
                            CommonUtils.showToast(R.string.kk_add_postil_failed);
                        }
                    }
                }
            });
        } catch (Exception e) {
            mIvOK.setEnabled(true);
            CommonUtils.closeLoading();
            CommonUtils.showToast(R.string.kk_add_postil_failed);
            Logger.d("CheckHomeworkFragment uploadMark Exception:" + e.getMessage());
        }
    }


    /**
     * 添加图片批注成功 跳到文字语音图片批注界面
     */
    private void startAddVoiceFragment(String path,int id,int subImgId){
        // Writes into the page list held by CheckHomeworkManager, which the voice screen is opened
        // on by page and position. Nothing happens if the list is null.
        List<PageItem> pages = CheckHomeworkManager.getInstance().getListPages();
        if (pages != null) {
            // mPageIndex must be a valid index; a value out of range makes List.get throw.
            PageItem pageItem = pages.get(mPageIndex);
            List<PostilItem> listPostil = pageItem.getListPostils();
            if (listPostil == null) {
                listPostil = new ArrayList<>();
                pageItem.setListPostils(listPostil);
            }
            // Read before the add, so it is the index the new annotation ends up at, e.g. 3 when
            // three annotations already exist.
            int position = listPostil.size();
            if(isFuhePostil){
                // A review annotation is a type 8 wrapper holding only the mark id. The picture
                // sits in a child item that holds only the sub-image id.
                PostilItem pi = new PostilItem(id,0,mX, mY);
                pi.setType(8); //复合批注
                PostilItem ssub = new PostilItem(0,subImgId,mX, mY);
                // mPostilType 0 gives type 2 and any other value gives type 6; the branch below
                // uses the same mapping.
                if (mPostilType == 0) {
                    ssub.setType(2);
                } else {
                    ssub.setType(6);
                }
                ImgAnswerItem ai = new ImgAnswerItem(path);
                ai.setPath(path);
                ssub.setItem(ai);
                pi.setSubPi(ssub);
                listPostil.add(pi);
            }else{
                PostilItem pi = new PostilItem(id,subImgId,mX, mY);
                if (mPostilType == 0) {
                    pi.setType(2);
                } else {
                    pi.setType(6);
                }
                ImgAnswerItem ai = new ImgAnswerItem(path);
                ai.setPath(path);
                pi.setItem(ai);
                listPostil.add(pi);
            }
            ActivityControl.getInstance().startAddVoiceActivity(this, false, mPageIndex, position, isFuhePostil);
        }
    }

    /**
     * 把新图片路径发给AddVoiceFragment
     */
    private void sendMessage(String path) {
        Message msg;
        // The static handler is null when no AddVoiceFragment has set it, and the path is then
        // dropped without notice. what 2 marks a message that carries a new image path.
        if (AddVoiceFragment.mHandler != null) {
            msg = new Message();
            msg.what = 2;
            msg.obj = path;
            AddVoiceFragment.mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onClick(View v) {
        // Retake only closes this screen.
        if (this.mIvReCamera == v) {
            finish();
        } else if (this.mIvOK == v && this.mBitmap != null) {
            // Disabling before cropClick stops a second tap from sending a duplicate upload. The
            // button comes back when the request ends or fails.
            if (this.mIvOK.isEnabled()) {
                this.mIvOK.setEnabled(false);
                cropClick();
            }
        } else if (this.mIvRotate == v && this.mBitmap != null) {
            rotate();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The preview is cleared before recycling so it never draws a recycled bitmap. The
        // isRecycled check makes a repeated finish call harmless.
        if (this.mBitmap != null && !this.mBitmap.isRecycled()) {
            this.mIvPreview.setImageBitmap(null);
            this.mBitmap.recycle();
        }
    }
}
