/*
 * Builds and launches the teacher app's navigation intents from one shared instance. Most methods
 * target PublicActivity with a "fragmentName" extra holding a fragment's fully qualified class
 * name. Their arguments go in under positional keys "data", "data1", "data2" and so on, whose
 * meaning differs from method to method. A few methods target a dedicated activity instead: guide,
 * main, camera, crop, video play, video show and work camera. Three system requests (gallery pick,
 * crop and image capture) are started for a result, which comes back to the caller's
 * onActivityResult under the given requestCode. The only shared state is the lazily created
 * singleton, and the methods need no particular call order.
 */
package com.kk.modmodo.teacher.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.CameraActivity;
import com.kk.modmodo.teacher.activity.GuideActivity;
import com.kk.modmodo.teacher.activity.MainActivity;
import com.kk.modmodo.teacher.activity.PhotoCropActivity;
import com.kk.modmodo.teacher.activity.PlayVideoActivity;
import com.kk.modmodo.teacher.activity.PublicActivity;
import com.kk.modmodo.teacher.activity.VideoShow;
import com.kk.modmodo.teacher.bean.EmphasisItem;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.bean.Notes;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.bean.StudentReportItem;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.fragment.AboutFragment;
import com.kk.modmodo.teacher.fragment.AccountLoginFragment;
import com.kk.modmodo.teacher.fragment.AddReportFragment;
import com.kk.modmodo.teacher.fragment.AddVoiceFragment;
import com.kk.modmodo.teacher.fragment.AuditProgressFragment;
import com.kk.modmodo.teacher.fragment.BaseFragment;
import com.kk.modmodo.teacher.fragment.BundleWeChatFragment;
import com.kk.modmodo.teacher.fragment.CheckHomeworkFragment;
import com.kk.modmodo.teacher.fragment.CommitSuccFragment;
import com.kk.modmodo.teacher.fragment.CourseExercisesDetailFragment;
import com.kk.modmodo.teacher.fragment.CourseFragment;
import com.kk.modmodo.teacher.fragment.EHShowToHighlightFragment;
import com.kk.modmodo.teacher.fragment.EditEmphasisFragment;
import com.kk.modmodo.teacher.fragment.EmphasisListFragment;
import com.kk.modmodo.teacher.fragment.ExcellentHomeworkHelpFragment;
import com.kk.modmodo.teacher.fragment.ExercisesDetailFragment;
import com.kk.modmodo.teacher.fragment.FinishHomeworkFragment;
import com.kk.modmodo.teacher.fragment.ForgetPasswordFragment;
import com.kk.modmodo.teacher.fragment.FuheHomeworkFragment;
import com.kk.modmodo.teacher.fragment.HistoryReportFragment;
import com.kk.modmodo.teacher.fragment.MainFragment;
import com.kk.modmodo.teacher.fragment.MyStudentFragment;
import com.kk.modmodo.teacher.fragment.OrgStudentFragment;
import com.kk.modmodo.teacher.fragment.PerfectInfoFragment;
import com.kk.modmodo.teacher.fragment.PersonalInfoFragment;
import com.kk.modmodo.teacher.fragment.RegisterFragment;
import com.kk.modmodo.teacher.fragment.ReplaceAddVoiceImgFragment;
import com.kk.modmodo.teacher.fragment.RotateHomeworkFragment;
import com.kk.modmodo.teacher.fragment.SearchAddVoiceFragment;
import com.kk.modmodo.teacher.fragment.SearchReportDetailFragment;
import com.kk.modmodo.teacher.fragment.SelectEmphasisFragment;
import com.kk.modmodo.teacher.fragment.SelectExercisesFragment;
import com.kk.modmodo.teacher.fragment.SelectKnowledgeFragment;
import com.kk.modmodo.teacher.fragment.SelectSubjectFragment;
import com.kk.modmodo.teacher.fragment.SelectVideoCourseFragment;
import com.kk.modmodo.teacher.fragment.SettingFragment;
import com.kk.modmodo.teacher.fragment.ShowStandbyPostildetailFragment;
import com.kk.modmodo.teacher.fragment.ShowToHighlightFragment;
import com.kk.modmodo.teacher.fragment.SingleEmphasisListFragment;
import com.kk.modmodo.teacher.fragment.SingleHomeworkFragment;
import com.kk.modmodo.teacher.fragment.StandbyPostilFragment;
import com.kk.modmodo.teacher.fragment.StudentBuyRecordsFragment;
import com.kk.modmodo.teacher.fragment.StudentDetailFragment;
import com.kk.modmodo.teacher.fragment.StudentEmphasisListFragment;
import com.kk.modmodo.teacher.fragment.StudentHomeworkFragment;
import com.kk.modmodo.teacher.fragment.StudentReportListFragment;
import com.kk.modmodo.teacher.fragment.ToHighlightFragment;
import com.kk.modmodo.teacher.fragment.UpdatePwdFragment;
import com.kk.modmodo.teacher.fragment.UploadWorkFragment;
import com.kk.modmodo.teacher.fragment.VideoSelectKnowledgeFragment;
import com.kk.modmodo.teacher.fragment.WalletFragment;
import com.kk.modmodo.teacher.fragment.WatchWorkFragment;
import com.kk.modmodo.teacher.fragment.WithdrawFragment2;
import com.kk.modmodo.teacher.personal.PersonalManager;
import com.kk.modmodo.teacher.utils.camera.WorkCameraActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds no per-call state: each method builds a fresh Intent and hands it to the caller's
 * Activity, Context or fragment, so one instance serves every screen.
 */
public class ActivityControl {

	/**
	 * Sole instance, created on the first getInstance call and never cleared, so it lasts as long
	 * as the process.
	 */
	private static ActivityControl mActivityControl;
	
	private ActivityControl() {}
	
	/**
	 * Double-checked creation. The outer null test skips the lock once the instance exists. The
	 * inner test, under the class lock, stops two threads that both saw null from each building an
	 * instance.
	 */
	public static ActivityControl getInstance() {
		if (mActivityControl == null) {
			synchronized (ActivityControl.class) {
				if (mActivityControl == null) {
					mActivityControl = new ActivityControl();
				}
			}
		}
		return mActivityControl;
	}
	
	public void startGuideActivity(Activity activity, boolean isLoginSucc) {
		// Targets GuideActivity directly rather than the fragment host, so there is no
		// "fragmentName"; the login flag travels as the boolean extra "data".
		Intent intent = new Intent(activity,GuideActivity.class);
		intent.putExtra("data", isLoginSucc);
		activity.startActivity(intent);
	}
	
	public void startLoginActivity(Activity activity) {
		// The fragment-host pattern used by most methods below: the class name comes from
		// getName(), so renaming or moving the fragment class updates this string with it.
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", AccountLoginFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startRegisterActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", RegisterFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startForgetPasswordActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", ForgetPasswordFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startPerfectInfoActivity(Activity activity, boolean isAuditEnter) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", PerfectInfoFragment.class.getName());
		// The flag is wrapped in a Bundle under "data". putExtras copies the bundle's entries into
		// the intent's own extras, so a reader gets the same result as if putExtra had been called
		// directly.
		Bundle bundle = new Bundle();
		bundle.putBoolean("data",isAuditEnter);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startMainActivity(Activity activity) {
		// Targets MainActivity, yet it still sets "fragmentName" to MainFragment, the same way
		// PublicActivity launches do.
		Intent intent = new Intent(activity,MainActivity.class);
		intent.putExtra("fragmentName", MainFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startFinishHomeworkActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", FinishHomeworkFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startStudentHomeworkActivity(Activity activity, int uId) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", StudentHomeworkFragment.class.getName());
		Bundle bundle = new Bundle();
		// The student's id is the only argument and sits under "data" as an int.
		bundle.putInt("data",uId);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	
	public void startAuditProgressActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", AuditProgressFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startPersonalInfoActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", PersonalInfoFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startWalletActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", WalletFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startAboutActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", AboutFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startSettingActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", SettingFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startStandbyPostilActivity(Activity activity, boolean standbyFlag, int imgId, float x, float y, int subjectId) {
		// Key layout differs from the camera launch even though the values overlap. Here "data3"
		// is imgId and "data4" is subjectId, while startCameraActivity puts imgId under "data1".
		// For example, imgId 12 with subjectId 3 yields data3=12 and data4=3.
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", StandbyPostilFragment.class.getName());
		Bundle bundle = new Bundle();
		bundle.putBoolean("data", standbyFlag);
		bundle.putFloat("data1", x);
		bundle.putFloat("data2", y);
		bundle.putInt("data3", imgId);
		bundle.putInt("data4", subjectId);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startShowStandbyPostildetailActivity(Activity activity, PostilItem item) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", ShowStandbyPostildetailFragment.class.getName());
		Bundle bundle = new Bundle();
		// putSerializable accepts PostilItem only because it implements Serializable. Every field
		// it holds must also serialize, or writing the extra fails when the intent is delivered.
		bundle.putSerializable("data", item);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startUpdatePwdActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", UpdatePwdFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startCheckHomeworkActivity(Activity activity, HomeworkItem item, boolean isStart) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", CheckHomeworkFragment.class.getName());
		Bundle bundle = new Bundle();
		// The homework item goes under "data" and the isStart flag under "data1".
		bundle.putSerializable("data", item);
		bundle.putBoolean("data1", isStart);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startFuheHomeworkActivity(Activity activity, int index) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", FuheHomeworkFragment.class.getName());
		Bundle bundle = new Bundle();
		// Only an int index is passed, under "data".
		bundle.putInt("data", index);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	/**
	 * 
	 * @param activity
	 * @param isReplaceImg 是否是替换图片，不是则是重拍(false)
	 * @param imgId
	 * @param x
	 * @param y
	 */
	public void startCameraActivity(Activity activity, boolean isReplaceImg, int imgId, float x, float y, int pageIndex, int postilType, boolean isFuhePostil) {
		// CameraActivity gets the seven values as direct intent extras, "data" through "data6", in
		// parameter order. x and y stay floats, and the two booleans bracket the ints.
		Intent intent = new Intent(activity,CameraActivity.class);
		intent.putExtra("data", isReplaceImg);
		intent.putExtra("data1", imgId);
		intent.putExtra("data2", x);
		intent.putExtra("data3", y);
		intent.putExtra("data4", pageIndex);
		intent.putExtra("data5", postilType);
		intent.putExtra("data6", isFuhePostil);
		activity.startActivity(intent);
	}
	
	public void startCameraActivity(Activity activity, boolean isReplaceImg, int imgId, float x, float y, int pageIndex, int positilType) {
		// Overload for callers with no review-postil context: it forwards everything and fixes
		// isFuhePostil to false under "data6".
		startCameraActivity(activity, isReplaceImg, imgId, x, y, pageIndex, positilType, false);
	}
	
	/**
	 * 
	 * @param activity
	 * @param isSearch 是否是搜索过来
	 * @param pageIndex 页数
	 * @param postilIndex 批注索引
	 */
	public void startAddVoiceActivity(Activity activity, boolean isSearch, int pageIndex, int postilIndex, boolean isFuhePostil) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", AddVoiceFragment.class.getName());
		// Three values go into a Bundle while isFuhePostil is put straight on the intent as
		// "data3". The later putExtras merges the bundle into the same extras, and since the keys
		// differ nothing is overwritten.
		Bundle bundle = new Bundle();
		bundle.putBoolean("data", isSearch);
		bundle.putInt("data1", pageIndex);
		bundle.putInt("data2", postilIndex);
		intent.putExtra("data3", isFuhePostil);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startAddVoiceActivity(Activity activity, boolean isSearch, int pageIndex, int postilIndex) {
		// Shorthand that forwards with isFuhePostil false, so "data3" is always present for the
		// target.
		startAddVoiceActivity(activity, isSearch, pageIndex, postilIndex, false);
	}
	
	public void startSearchAddVoiceActivity(Activity activity, PostilItem item) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", SearchAddVoiceFragment.class.getName());
		Bundle bundle = new Bundle();
		// The item is stored under "data1", and no "data" key is set for this screen.
		bundle.putSerializable("data1", item);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startPhotoCropActivity(Activity activity,String path, boolean isReplaceImg, int imgId, float x, float y, int pageIndex, int postilType, boolean isFuhePostil) {
		// Carries the same values as the camera launch plus the image path. Because the path takes
		// "data", every camera value moves up one key. With imgId 12, the camera intent has
		// data1=12, but this one has data2=12, and isFuhePostil ends at "data7".
		Intent intent = new Intent(activity,PhotoCropActivity.class);
		intent.putExtra("data", path);
		intent.putExtra("data1", isReplaceImg);
		intent.putExtra("data2", imgId);
		intent.putExtra("data3", x);
		intent.putExtra("data4", y);
		intent.putExtra("data5", pageIndex);
		intent.putExtra("data6", postilType);
		intent.putExtra("data7", isFuhePostil);
		
		activity.startActivity(intent);
	}
	
	public void startSingleHomeworkActivity(Activity activity, String name, int reportId, int subjectId, String textbook) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", SingleHomeworkFragment.class.getName());
		Bundle bundle = new Bundle();
		// Layout shared with startEmphasisListActivity: name "data", reportId "data1", subjectId
		// "data2", textbook "data3".
		bundle.putString("data", name);
		bundle.putInt("data1", reportId);
		bundle.putInt("data2", subjectId);
		bundle.putString("data3", textbook);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startCommitSuccActivity(Activity activity, HomeworkItem item) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", CommitSuccFragment.class.getName());
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", item);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startShowToHighlightActivity(Activity activity, HomeworkItem item, boolean isToHighlight) {
		
		// Three-argument form that defaults isBack to true under "data2".
		startShowToHighlightActivity(activity, item, isToHighlight, true);
	}
	
	public void startShowToHighlightActivity(Activity activity, HomeworkItem item, boolean isToHighlight, boolean isBack) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", ShowToHighlightFragment.class.getName());
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", item);
		bundle.putBoolean("data1", isToHighlight);
		bundle.putBoolean("data2", isBack);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startToHighlightActivity(Activity activity, int pageIndex, int subjectId, String textbook, int pageId, String grade) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", ToHighlightFragment.class.getName());
		Bundle bundle = new Bundle();
		// pageIndex "data", subjectId "data1", textbook "data2", pageId "data3", grade "data4",
		// mixing ints and strings by position.
		bundle.putInt("data", pageIndex);
		bundle.putInt("data1", subjectId);
		bundle.putString("data2", textbook);
		bundle.putInt("data3", pageId);
		bundle.putString("data4", grade);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startEditEmphasisActivity(Activity activity,String imgPath, PostilItem item, int subjectId, String grade, String textbook, int pageId, EmphasisItem emphasisItem) {
		// Forwards with fromFlag -1, so callers that don't state an origin get -1 under "data6".
		startEditEmphasisActivity(activity, imgPath, item, subjectId, grade, textbook, pageId, emphasisItem, -1);
	}
	
	public void startEditEmphasisActivity(Activity activity,String imgPath, PostilItem item, int subjectId, String grade, String textbook, int pageId, EmphasisItem emphasisItem, int fromFlag) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", EditEmphasisFragment.class.getName());
		Bundle bundle = new Bundle();
		// grade is written last, under "data7", although its parameter comes before textbook. The
		// keys follow this write order, not the parameter order, so textbook is "data3" and grade
		// is "data7".
		bundle.putString("data", imgPath);
		bundle.putSerializable("data1", item);
		bundle.putInt("data2", subjectId);
		bundle.putString("data3", textbook);
		bundle.putInt("data4", pageId);
		bundle.putSerializable("data5", emphasisItem);
		bundle.putInt("data6", fromFlag);
		bundle.putString("data7", grade);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startSelectKnowledgeActivity(Activity activity, int subjectId, ArrayList<String> listKnowledge, String knowledgeIds, String textbook, int fromFlag) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", SelectKnowledgeFragment.class.getName());
		Bundle bundle = new Bundle();
		// The subject id under "data" is read at call time from the user held by PersonalManager.
		// If getUserInfo() returns null, this line throws and nothing is launched.
		bundle.putInt("data", PersonalManager.getInstance().getUserInfo().getSubjectId());
		bundle.putStringArrayList("data1", listKnowledge);
		bundle.putString("data2", textbook);
		bundle.putInt("data3", fromFlag);
		bundle.putString("data4", knowledgeIds);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	public void startVideoSelectKnowledgeActivity(Activity activity, int subjectId, ArrayList<String> listKnowledge, String knowledgeIds, String textbook, int fromFlag, String lessonId) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", VideoSelectKnowledgeFragment.class.getName());
		Bundle bundle = new Bundle();
		// Same layout as startSelectKnowledgeActivity, with "data" also taken from
		// PersonalManager's user, plus lessonId as a string under "data5".
		bundle.putInt("data", PersonalManager.getInstance().getUserInfo().getSubjectId());
		bundle.putStringArrayList("data1", listKnowledge);
		bundle.putString("data2", textbook);
		bundle.putInt("data3", fromFlag);
		bundle.putString("data4", knowledgeIds);
		bundle.putString("data5", lessonId);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startCourseFragmentActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", CourseFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startCourseExercisesDetailActivity(Activity activity, String title, int lessonId) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", CourseExercisesDetailFragment.class.getName());
		Bundle bundle = new Bundle();
		// Keys start at "data1" with no "data". The title is a string and lessonId an int.
		bundle.putString("data1", title);
		bundle.putInt("data2", lessonId);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startSelectExercisesActivity(Activity activity, String grade) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", SelectExercisesFragment.class.getName());
		// grade goes straight onto the intent under "data", with no bundle.
		intent.putExtra("data", grade);
		activity.startActivity(intent);
	}
	
	public void startSelectVideoCourseActivity(Activity activity, int addVideoFlag, String grade, String mTextbook){
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", SelectVideoCourseFragment.class.getName());
		// Keys are not in parameter order: the flag is "data", mTextbook is "data1" and grade is
		// "data2", although grade is the earlier parameter.
		intent.putExtra("data", addVideoFlag);
		intent.putExtra("data1", mTextbook);
		intent.putExtra("data2", grade);
		activity.startActivity(intent);
	}
	public void startPlayVideoActivity(Activity activity, String vid, String title, int addVideoFlag, String lessonId, ArrayList<Notes> listNotes, String mTextbook){
		// Launches PlayVideoActivity directly, six values under "data" to "data5".
		Intent intent = new Intent(activity,PlayVideoActivity.class);
		intent.putExtra("data", vid);
		intent.putExtra("data1", title);
		intent.putExtra("data2", addVideoFlag);
		intent.putExtra("data3", lessonId);
		// An ArrayList matches putExtra(String, Serializable). Each Notes element must be
		// serializable too, or writing the extra fails when the intent is delivered.
		intent.putExtra("data4", listNotes);
		intent.putExtra("data5", mTextbook);
		activity.startActivity(intent);
	}
	
	public void startExercisesDetailActivity(Activity activity, String title, int lessonId, int num) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", ExercisesDetailFragment.class.getName());
		Bundle bundle = new Bundle();
		// Same layout as startCourseExercisesDetailActivity (title "data1", lessonId "data2") plus
		// num as an int under "data3".
		bundle.putString("data1", title);
		bundle.putInt("data2", lessonId);
		bundle.putInt("data3", num);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startSingleEmphasisListActivity(Activity activity, String date, boolean isEditEmphasis, String mTextbook) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", SingleEmphasisListFragment.class.getName());
		Bundle bundle = new Bundle();
		// date is a string under "data", the edit flag a boolean under "data1", and the textbook
		// under "data2".
		bundle.putString("data", date);
		bundle.putBoolean("data1", isEditEmphasis);
		bundle.putString("data2", mTextbook);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startEmphasisListActivity(Activity activity, String name, int reportId, int subjectId, String textbook) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", EmphasisListFragment.class.getName());
		Bundle bundle = new Bundle();
		// Identical key layout to startSingleHomeworkActivity; only the target fragment differs.
		bundle.putString("data", name);
		bundle.putInt("data1", reportId);
		bundle.putInt("data2", subjectId);
		bundle.putString("data3", textbook);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startSelectEmphasisActivity(Activity activity, String name, int reportId, int subjectId, String textbook, ArrayList<String> listEmphasisIds) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", SelectEmphasisFragment.class.getName());
		Bundle bundle = new Bundle();
		bundle.putString("data", name);
		bundle.putInt("data1", reportId);
		bundle.putInt("data2", subjectId);
		bundle.putString("data3", textbook);
		// Same four keys as startEmphasisListActivity plus the already chosen ids as a string list
		// under "data4". A null list is stored as null rather than omitted.
		bundle.putStringArrayList("data4", listEmphasisIds);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startAddReportActivity(Activity activity, int reportId, int subjectId, String textbook, String name, String grade) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", AddReportFragment.class.getName());
		Bundle bundle = new Bundle();
		// Starts at "data1": reportId, subjectId, textbook, name, grade.
		// startSearchReportDetailActivity reuses this layout and adds "data6".
		bundle.putInt("data1", reportId);
		bundle.putInt("data2", subjectId);
		bundle.putString("data3", textbook);
		bundle.putString("data4", name);
		bundle.putString("data5", grade);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startSearchReportDetailActivity(Activity activity, int reportId, int subjectId, String textbook, String name, String grade, StudentReportItem item) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", SearchReportDetailFragment.class.getName());
		Bundle bundle = new Bundle();
		bundle.putInt("data1", reportId);
		bundle.putInt("data2", subjectId);
		bundle.putString("data3", textbook);
		bundle.putString("data4", name);
		bundle.putString("data5", grade);
		// Extends the add-report layout; the report item is serialized under "data6".
		bundle.putSerializable("data6", item);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startHistoryReportActivity(Activity activity) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", HistoryReportFragment.class.getName());
		activity.startActivity(intent);
	}
	
	public void startMyStudentActivity(Activity activity, int num){
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", MyStudentFragment.class.getName());
		Bundle bundle = new Bundle();
		// The count goes under "data".
		bundle.putInt("data", num);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startOrgStudentActivity(Activity activity, int num) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", OrgStudentFragment.class.getName());
		Bundle bundle = new Bundle();
		// Same single-int layout as startMyStudentActivity, aimed at a different fragment.
		bundle.putInt("data", num);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startStudentDetailActivity(Activity activity, UserInfo uInfo){
		Intent intent = new Intent(activity, PublicActivity.class);
		intent.putExtra("fragmentName", StudentDetailFragment.class.getName());
		Bundle bundle = new Bundle();
		// The student's UserInfo is serialized under "data", so its fields must be serializable as
		// well.
		bundle.putSerializable("data", uInfo);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startUpdateSubjectActivity(Context context,int parentId){
		// Takes a Context rather than an Activity, yet adds no new-task flag, so the context
		// passed in is expected to be an Activity.
		Intent intent = new Intent(context,PublicActivity.class);
		intent.putExtra("fragmentName", SelectSubjectFragment.class.getName());
		Bundle bundle = new Bundle();
		bundle.putInt("data", parentId);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	public void startWatchWorkActivity(Context context,String path){
		Intent intent = new Intent(context,PublicActivity.class);
		intent.putExtra("fragmentName", WatchWorkFragment.class.getName());
		Bundle bundle = new Bundle();
		// The work path is a string under "data".
		bundle.putString("data", path);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	public void startUploadWorkActivity(Context context, int subject, int parentId){
		Intent intent = new Intent(context,PublicActivity.class);
		intent.putExtra("fragmentName", UploadWorkFragment.class.getName());
		Bundle bundle = new Bundle();
		// parentId is written under "data" and subject under "data1", the reverse of the parameter
		// order.
		bundle.putInt("data", parentId);
		bundle.putInt("data1", subject);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	public void startCameraActivity(Context context, int subject){
		// Differs from the other startCameraActivity overloads by taking a Context and one int. It
		// targets WorkCameraActivity under the capitalized key "Subject" instead of a positional
		// key.
		Intent intent = new Intent(context, WorkCameraActivity.class);
		intent.putExtra("Subject", subject);
		context.startActivity(intent);
	}
	
	public void startStudentReportListActivity(Activity activity,int uId, String name, String textbook, String grade) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", StudentReportListFragment.class.getName());
		Bundle bundle = new Bundle();
		// uId under "data", then name, textbook and grade as strings under "data1" to "data3".
		bundle.putInt("data", uId);
		bundle.putString("data1", name);
		bundle.putString("data2", textbook);
		bundle.putString("data3", grade);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startStudentBuyRecordsActivity(Activity activity, int studentId, int vipDay) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", StudentBuyRecordsFragment.class.getName());
		Bundle bundle = new Bundle();
		// Both values are ints: studentId "data", vipDay "data1".
		bundle.putInt("data", studentId);
		bundle.putInt("data1", vipDay);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startStudentEmphasisListActivity(Activity activity, String name, int studentId, int keyPartCounts) {
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", StudentEmphasisListFragment.class.getName());
		Bundle bundle = new Bundle();
		// The name is a string under "data", studentId "data1", and keyPartCounts "data2".
		bundle.putString("data", name);
		bundle.putInt("data1", studentId);
		bundle.putInt("data2", keyPartCounts);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startRotateHomeworkActivity(Activity activity, int imgId) {
		Intent intent = new Intent(activity, PublicActivity.class);
		intent.putExtra("fragmentName", RotateHomeworkFragment.class.getName());
		Bundle bundle = new Bundle();
		// Only the image id, placed under "data1" with no "data" key.
		bundle.putInt("data1", imgId);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startWithdrawActivity(Activity activity, int money) {
		Intent intent = new Intent(activity, PublicActivity.class);
		intent.putExtra("fragmentName", WithdrawFragment2.class.getName());
		Bundle bundle = new Bundle();
		// The amount is an int under "data", and it is handed over without any conversion here.
		bundle.putInt("data", money);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startGalleryActivity(Activity activity, int requestCode) {
		
		// The pick result returns to this activity's onActivityResult under requestCode, with the
		// chosen image's Uri in the result intent's data.
		activity.startActivityForResult(getGalleryIntent(), requestCode);
	}
	
	public void startGalleryActivity(BaseFragment fragment, int requestCode) {
		
		// Started through the fragment rather than its activity, so the result is delivered to the
		// fragment under requestCode.
		fragment.startActivityForResult(getGalleryIntent(), requestCode);
	}
	
	public void startReplaceAddVoiceImgActivity(Activity activity, String path) {
		Intent intent = new Intent(activity, PublicActivity.class);
		intent.putExtra("fragmentName", ReplaceAddVoiceImgFragment.class.getName());
		Bundle bundle = new Bundle();
		// The image path is a string under "data".
		bundle.putString("data", path);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	private Intent getGalleryIntent() {
		// No component is named, so any app that offers image content can answer
		// ACTION_GET_CONTENT. If no app can, starting this intent throws ActivityNotFoundException
		// in the caller.
		Intent intentFromGallery = new Intent();
		intentFromGallery.setType("image/*"); // 设置文件类型
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		
		return intentFromGallery;
	}
	
	public void startCropActivity(BaseFragment fragment, Uri uri, File file, int requestCode) {
		// An implicit crop request: its extras are asks that only a crop app supporting these keys
		// will apply, and the result returns to the fragment under requestCode.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 340);
		intent.putExtra("outputY", 340);
		// The cropped image is to be written to this file. With "return-data" false it is not sent
		// back as a bitmap in the result, so callers read the file.
		intent.putExtra("output", Uri.fromFile(file));
		intent.putExtra("return-data", false);
		// CompressFormat.JPEG.toString() yields the enum name "JPEG", which is the string placed
		// in the extra.
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		fragment.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * A flag of 1 sends the photo to fileAvatar; any other value sends it to fileCert. Capture
	 * starts only when external storage is mounted; otherwise a toast is shown and no result
	 * arrives. Any exception inside is logged and reported to the caller as a cancelled result.
	 */
	public void startImageCaptureActivity(BaseFragment fragment,int flag, File fileAvatar, File fileCert, int requestCode) {
		try {
			// The camera app writes the photo to a file on external storage, so capture is only
			// attempted when the storage state is MEDIA_MOUNTED.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if(flag==1) {
					// EXTRA_OUTPUT asks the camera app to store the full photo at this file. The
					// result intent then may carry no image, so callers read the file.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(fileAvatar));
				}else {
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(fileCert));
				}
				// The photo result comes back to the fragment under requestCode.
				fragment.startActivityForResult(intent, requestCode);
			} else {
				// The only feedback on this path is the toast; onActivityResult is not called.
				CommonUtils.showToast(R.string.kk_hint_no_sdcard);
			}
		} catch (Exception ex) {
			Log.e("ActivityControl", "image capture could not start", ex);
			// A synthetic cancel with null data is sent straight to the fragment, for example
			// after ActivityNotFoundException when no camera app exists. The handler must accept a
			// null intent, and it runs before this method returns.
			fragment.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		}
	}
	
	public void startEHShowToHighlightActivity(Activity activity, HomeworkItem item, boolean isToHighlight, boolean isBack) {
		// Same key layout as startShowToHighlightActivity (item "data", flags "data1" and "data2")
		// but a different fragment, and isBack has no default here.
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", EHShowToHighlightFragment.class.getName());
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", item);
		bundle.putBoolean("data1", isToHighlight);
		bundle.putBoolean("data2", isBack);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}
	
	public void startExcellentHomeworkHelpActivity(Activity activity) {
		
		// No extras beyond the fragment name.
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", ExcellentHomeworkHelpFragment.class.getName());
		activity.startActivity(intent);
	}
	public void startVideoShowActivity(Activity activity){
		// Launches VideoShow with no extras at all.
		Intent intent = new Intent(activity,VideoShow.class);
		activity.startActivity(intent);
	}
	
	public void startBundleWeChatFragment(Activity activity,boolean isBundleFlag, String weChatname){
		Intent intent = new Intent(activity,PublicActivity.class);
		intent.putExtra("fragmentName", BundleWeChatFragment.class.getName());
		// Unlike the positional keys elsewhere, this screen gets named keys "isBundleFlag" and
		// "weChatname", put directly on the intent.
		intent.putExtra("isBundleFlag", isBundleFlag);
		intent.putExtra("weChatname", weChatname);
		activity.startActivity(intent);
	}
}
