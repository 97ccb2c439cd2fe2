package com.kk.modmodo.teacher.personal;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Button;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.KnowledgeItem;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.cache.SharedPreferencesHelper;
import com.kk.modmodo.teacher.fragment.BaseFragment;
import com.kk.modmodo.teacher.personal.http.RequestParams;
import com.kk.modmodo.teacher.utils.AESEncryptor;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.HttpControl;
import com.kk.modmodo.teacher.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前登录老师的资料及会话管理<br>
 * 登录后的后台工作(心跳、作业数量定时器、融云、推送)由getData启动, 由logout停止
 */
public class PersonalManager {

	private static final PersonalManager mPersonalManager = new PersonalManager();

	public static PersonalManager getInstance() {
		return mPersonalManager;
	}

	/**
	 * 是否有可视化微课添加知识点的权限(MainActivity根据weike/tids设置)
	 */
	public boolean CheckVideoKnowledgeFlag;

	private final UserInfo mUserInfo = new UserInfo();

	/**
	 * 教材id(edVer), kept to name the textbook once the option lists are loaded.
	 */
	private int mTextbookId;

	// 资料选项: 名称 -> id, in the server's order (pickers show the keys in iteration order)
	private final Map<String, String> mMapSubjects = new LinkedHashMap<String, String>();
	private final Map<String, String> mMapTextBooks = new LinkedHashMap<String, String>();

	// 错因列表
	private final List<KnowledgeItem> mListWrongWhys = new ArrayList<KnowledgeItem>();

	// 验证码倒计时
	private static final int SMS_COUNTDOWN = 60 * 1000;
	private CountDownTimer mSmsTimer;
	private Button mSmsButton;
	private CharSequence mSmsButtonText;

	private static final String CHINESE_NUMBERS = "一二三四五六七八九";

	private PersonalManager() {
		resetUserInfo();
	}

	public UserInfo getUserInfo() {
		return mUserInfo;
	}

	public int getStatus() {
		return mUserInfo.getStatus();
	}

	public int getAssess() {
		return mUserInfo.getAssess();
	}

	public Map<String, String> getMapSubjects() {
		return mMapSubjects;
	}

	public Map<String, String> getMapTextBooks() {
		return mMapTextBooks;
	}

	public List<KnowledgeItem> getListWrongWhys() {
		return mListWrongWhys;
	}

	// ===================================================================================
	// 登录/退出
	// ===================================================================================

	/**
	 * 保存登录账号和密码(加密), pwd is "" for a code login, which turns auto login off.
	 */
	public void saveAccountAndPwd(String account, String pwd) {
		SharedPreferencesHelper.getInstance().putString("phone", AESEncryptor.encrypt(account));
		SharedPreferencesHelper.getInstance().putString("pwd", AESEncryptor.encrypt(pwd));
		mUserInfo.setPhone(account);
		mUserInfo.setPwd(pwd);
	}

	/**
	 * 清除保存的密码, so the next start goes to the login screen. The phone is kept.
	 */
	public void clearPwd() {
		SharedPreferencesHelper.getInstance().putString("pwd", "");
		mUserInfo.setPwd("");
	}

	/**
	 * 根据登录返回的数据设置老师资料:
	 * content {tid, token, teacher:{id, phone, lastName, firstName, avatar, gender, degree, ...,
	 * status:{status, addTime, finishTime, reason}}}
	 */
	public void setUserInfoByJson(JSONObject jsonObject) {
		if (jsonObject == null) {
			return;
		}
		JSONObject content = jsonObject.optJSONObject("content");
		if (content == null) {
			return;
		}
		// phone and pwd were set by the caller just before (saveAccountAndPwd or auto login).
		String phone = mUserInfo.getPhone();
		String pwd = mUserInfo.getPwd();
		resetUserInfo();
		mUserInfo.setPhone(phone);
		mUserInfo.setPwd(pwd);

		int tid = content.optInt("tid");
		String token = getString(content, "token");
		JSONObject teacher = content.optJSONObject("teacher");
		if (teacher != null) {
			if (tid <= 0) {
				tid = teacher.optInt("id");
			}
			if (TextUtils.isEmpty(token)) {
				token = getString(teacher, "token");
			}
			String teacherPhone = getString(teacher, "phone");
			if (!TextUtils.isEmpty(teacherPhone)) {
				mUserInfo.setPhone(teacherPhone);
			}
			mUserInfo.setLastName(getString(teacher, "lastName"));
			mUserInfo.setFirstName(getString(teacher, "firstName"));
			mUserInfo.setAvatar(getString(teacher, "avatar"));
			mUserInfo.setGender(getLabelByCode(teacher.opt("gender"), R.array.kk_gender));
			mUserInfo.setDegree(getLabelByCode(teacher.opt("degree"), R.array.kk_degree));
			mUserInfo.setProvince(getString(teacher, "province"));
			mUserInfo.setCity(getString(teacher, "city"));
			mUserInfo.setSchool(getString(teacher, "school"));
			mUserInfo.setExperience(getString(teacher, "experience"));
			mUserInfo.setGrade(gradeHighInt2Str(teacher.opt("grade")));
			mUserInfo.setCertNO(getString(teacher, "certNo"));
			mUserInfo.setCertPic(getString(teacher, "certPic"));
			mUserInfo.setOgnId(teacher.optInt("ognId"));
			mUserInfo.setRank(getString(teacher, "rank"));

			// 科目: subjectId plus a name, or a subject object {id, name}
			int subjectId = teacher.optInt("subjectId");
			String subject = getString(teacher, "subject");
			JSONObject joSubject = teacher.optJSONObject("subject");
			if (joSubject != null) {
				subjectId = subjectId > 0 ? subjectId : joSubject.optInt("id");
				subject = getString(joSubject, "name");
			}
			mUserInfo.setSubjectId(subjectId);
			mUserInfo.setSubject(subject);

			// 教材: a name ("textbook") and an id ("edVer")
			mTextbookId = teacher.optInt("edVer");
			mUserInfo.setTextbook(getString(teacher, "textbook"));
			fillOptionLabels();

			setStatusInfo(teacher.optJSONObject("status"));
			// 绑定的微信: {nickname, ...}, or none
			JSONObject wx = teacher.optJSONObject("wx");
			mUserInfo.setWeChatName(wx == null ? null : getString(wx, "nickname"));
		}
		mUserInfo.setId(tid);
		mUserInfo.setToken(token);
	}

	/**
	 * 设置审核状态: {status, addTime, finishTime, reason}
	 */
	public void setStatusInfo(JSONObject jo) {
		if (jo == null) {
			return;
		}
		mUserInfo.setStatus(jo.optInt("status", mUserInfo.getStatus()));
		mUserInfo.setAddTime(getString(jo, "addTime"));
		mUserInfo.setFinishTime(getString(jo, "finishTime"));
		mUserInfo.setReason(getString(jo, "reason"));
	}

	/**
	 * 登录成功后启动的工作
	 */
	public void getData() {
		// A new session starts with empty list caches.
		CheckHomeworkManager.getInstance().clearData();
		// token校验心跳
		LoginHeartbeat.getInstance().startHeartbeat();
		// 待复核、待辅导和公海数量, every ten minutes
		CheckHomeworkManager.getInstance().startMainTimer();
		// 融云: own name and avatar for the chat, then token and connection
		RongYunManager.getInstance().setSelfUserInfo();
		RongYunManager.getInstance().getToken();
		// 百度推送channel id(once push has bound; otherwise the push receiver uploads it)
		BDPushManager.getInstance().uploadChannelId();
		// 资料选项, also names the subject and textbook of the login reply
		getInfoOpts(null, null);
	}

	/**
	 * 退出登录
	 * @param isClearPwd true when the teacher logs out (the saved password and chat state are
	 *                   cleared, so the next start shows the login screen); false when the app is
	 *                   only closed (the saved login stays for the next start). Either way the
	 *                   teacher's data in memory is cleared, the phone aside, so that nothing of it
	 *                   is left for the next teacher.
	 */
	public void logout(boolean isClearPwd) {
		LoginHeartbeat.getInstance().stopHeartbeat();
		CheckHomeworkManager.getInstance().stopMainTimer();
		CheckHomeworkManager.getInstance().clearData();
		RongYunManager.getInstance().disconnect();
		cancelTimer();
		CheckVideoKnowledgeFlag = false;
		if (isClearPwd) {
			clearPwd();
			SharedPreferencesHelper.getInstance().putBoolean("chatStatus", false);
			SharedPreferencesHelper.getInstance().putString("chatContent", "");
			SharedPreferencesHelper.getInstance().putString("chatDate", "");
		}
		String phone = mUserInfo.getPhone();
		resetUserInfo();
		mUserInfo.setPhone(phone);
	}

	private void resetUserInfo() {
		mTextbookId = 0;
		mUserInfo.setId(0);
		mUserInfo.setParentId(0);
		mUserInfo.setStatus(0);
		mUserInfo.setSubjectId(0);
		mUserInfo.setOgnId(0);
		mUserInfo.setAssess(0);
		mUserInfo.setMaster(false);
		mUserInfo.setRank("");
		mUserInfo.setFirstName("");
		mUserInfo.setLastName("");
		mUserInfo.setAvatar("");
		mUserInfo.setProvince("");
		mUserInfo.setCity("");
		mUserInfo.setGrade("");
		mUserInfo.setTextbook("");
		mUserInfo.setSchool("");
		mUserInfo.setSubject("");
		mUserInfo.setGender("");
		mUserInfo.setDegree("");
		mUserInfo.setExperience("");
		mUserInfo.setCertNO("");
		mUserInfo.setCertPic("");
		mUserInfo.setPhone("");
		mUserInfo.setPwd("");
		mUserInfo.setToken("");
		mUserInfo.setAddTime("");
		mUserInfo.setFinishTime("");
		mUserInfo.setReason("");
		mUserInfo.setWeChatName(null);
		mUserInfo.setBmAvatar(null);
		mUserInfo.setBmCertPic(null);
	}

	// ===================================================================================
	// 验证码
	// ===================================================================================

	public void isTeacher(String phone, Button sendSmsBt, BaseFragment fragment) {
		isTeacher(phone, sendSmsBt, fragment, false);
	}

	/**
	 * 发送验证码. The server checks the number first: for a registration it must not belong to a
	 * teacher yet, otherwise it must. On success the button counts down 60 seconds.
	 * @param isRegister 是否是注册
	 */
	public void isTeacher(String phone, final Button sendSmsBt, final BaseFragment fragment, boolean isRegister) {
		if (TextUtils.isEmpty(phone) || sendSmsBt == null) {
			return;
		}
		if (mSmsTimer != null && mSmsButton != null) {
			mSmsButton.setText(mSmsButtonText);
		}
		cancelTimer();
		sendSmsBt.setEnabled(false);
		RequestParams params = new RequestParams();
		params.put("register", String.valueOf(isRegister));
		String url = "https://server.example/kkServer20/teacher/verifyCode/" + phone;
		HttpControl.getInstance().requestJson(url, params, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				if (fragment != null && fragment.isFinishing()) {
					return;
				}
				if (jsonObject == null) {
					sendSmsBt.setEnabled(true);
					CommonUtils.showToast(R.string.kk_net_error);
				} else if (jsonObject.optInt("errorCode", -1) == 0) {
					CommonUtils.showToast(R.string.kk_sms_send_succ);
					startSmsTimer(sendSmsBt);
				} else {
					sendSmsBt.setEnabled(true);
					String errorMsg = getString(jsonObject, "errorMsg");
					if (TextUtils.isEmpty(errorMsg)) {
						CommonUtils.showToast(R.string.kk_sms_send_failed);
					} else {
						CommonUtils.showToast(errorMsg);
					}
				}
			}
		});
	}

	private void startSmsTimer(Button sendSmsBt) {
		mSmsButton = sendSmsBt;
		mSmsButtonText = sendSmsBt.getText();
		mSmsTimer = new CountDownTimer(SMS_COUNTDOWN, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (mSmsButton != null) {
					// Typing in the phone field enables the button again, so it is disabled on
					// every tick.
					mSmsButton.setEnabled(false);
					int seconds = (int) ((millisUntilFinished + 999) / 1000);
					mSmsButton.setText(String.format(CommonUtils.getString(R.string.kk_sms_countdown), seconds));
				}
			}

			@Override
			public void onFinish() {
				if (mSmsButton != null) {
					mSmsButton.setText(mSmsButtonText);
					mSmsButton.setEnabled(true);
				}
				mSmsTimer = null;
				mSmsButton = null;
			}
		};
		mSmsTimer.start();
	}

	/**
	 * 停止验证码倒计时 (the button's screen is going away)
	 */
	public void cancelTimer() {
		if (mSmsTimer != null) {
			mSmsTimer.cancel();
			mSmsTimer = null;
		}
		mSmsButton = null;
	}

	// ===================================================================================
	// 资料选项和错因
	// ===================================================================================

	/**
	 * 获取科目和教材选项; the listener gets 0 when the lists were loaded.
	 */
	public void getInfoOpts(BaseFragment fragment, HttpControl.JsonResponseListener listener) {
		requestContent("https://server.example/kkServer20/teacher/options", fragment, listener, new ContentReader() {
			@Override
			public boolean read(JSONObject content) {
				if (content == null) {
					return false;
				}
				fillMap(mMapSubjects, content.optJSONArray("subjects"));
				fillMap(mMapTextBooks, content.optJSONArray("textbooks"));
				fillOptionLabels();
				return true;
			}
		});
	}

	/**
	 * Takes in the content of a successful reply; false when it lacks what was asked for.
	 */
	private interface ContentReader {
		boolean read(JSONObject content);
	}

	/**
	 * GETs url; a reply with errorCode 0 has its content read by reader. The listener (unless the
	 * fragment is finishing) gets the errorCode, or -1 when there was no reply or reader found
	 * nothing in it.
	 */
	private void requestContent(String url, final BaseFragment fragment, final HttpControl.JsonResponseListener listener,
			final ContentReader reader) {
		HttpControl.getInstance().requestJson(url, new HttpControl.JsonResponseListener() {
			@Override
			public void onResult(int statusCode, JSONObject jsonObject) {
				int result = -1;
				if (jsonObject != null) {
					result = jsonObject.optInt("errorCode", -1);
					if (result == 0 && !reader.read(jsonObject.optJSONObject("content"))) {
						result = -1;
					}
				}
				if (fragment != null && fragment.isFinishing()) {
					return;
				}
				if (listener != null) {
					listener.onResult(result, jsonObject);
				}
			}
		});
	}

	private void fillMap(Map<String, String> map, JSONArray ja) {
		if (ja == null) {
			return;
		}
		map.clear();
		for (int i = 0; i < ja.length(); i++) {
			JSONObject jo = ja.optJSONObject(i);
			if (jo != null && !TextUtils.isEmpty(getString(jo, "name"))) {
				map.put(getString(jo, "name"), String.valueOf(jo.optInt("id")));
			}
		}
	}

	/**
	 * Names the teacher's subject and textbook from their ids when the login reply had no name.
	 */
	private void fillOptionLabels() {
		if (TextUtils.isEmpty(mUserInfo.getSubject()) && mUserInfo.getSubjectId() > 0) {
			mUserInfo.setSubject(getKeyByValue(mMapSubjects, mUserInfo.getSubjectId()));
		}
		if (TextUtils.isEmpty(mUserInfo.getTextbook()) && mTextbookId > 0) {
			mUserInfo.setTextbook(getKeyByValue(mMapTextBooks, mTextbookId));
		}
	}

	private String getKeyByValue(Map<String, String> map, int id) {
		String value = String.valueOf(id);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return "";
	}

	/**
	 * 获取错因列表; the listener gets 0 when the list was loaded.
	 */
	public void getWrongWhys(BaseFragment fragment, HttpControl.JsonResponseListener listener) {
		requestContent("https://server.example/kkServer20/homework/wrongwhys", fragment, listener, new ContentReader() {
			@Override
			public boolean read(JSONObject content) {
				JSONArray ja = content == null ? null : content.optJSONArray("wrongWhys");
				if (ja == null) {
					return false;
				}
				mListWrongWhys.clear();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.optJSONObject(i);
					if (jo != null) {
						mListWrongWhys.add(new KnowledgeItem(jo.optInt("id"), getString(jo, "why")));
					}
				}
				return true;
			}
		});
	}

	// ===================================================================================
	// 资料名称与数值的转换
	// ===================================================================================

	/**
	 * 科目名称 -> id from the option list; 0 when unknown
	 */
	public int subjectStr2Int(String subject) {
		return getIdByKey(mMapSubjects, subject);
	}

	/**
	 * 教材名称 -> id (edVer) from the option list; 0 when unknown
	 */
	public int textbookStr2Int(String textbook) {
		return getIdByKey(mMapTextBooks, textbook);
	}

	private int getIdByKey(Map<String, String> map, String key) {
		String value = key == null ? null : map.get(key);
		if (TextUtils.isEmpty(value)) {
			return 0;
		}
		int id = CommonUtils.parseInt(value);
		return id > 0 ? id : 0;
	}

	/**
	 * 学历: position in kk_degree, from 1; 0 when unknown
	 */
	public int degreeStr2Int(String degree) {
		return getCodeByLabel(degree, R.array.kk_degree);
	}

	/**
	 * 性别: position in kk_gender, from 1 (男 1, 女 2); 0 when unknown
	 */
	public int genderStr2Int(String gender) {
		return getCodeByLabel(gender, R.array.kk_gender);
	}

	/**
	 * 任教学段 (kk_grade_high) -> highest grade taught: 小学 5, 初中 9
	 */
	public int gradeStr2Int(String grade) {
		if (TextUtils.isEmpty(grade)) {
			return 0;
		}
		if (grade.startsWith("初")) {
			return 9;
		}
		if (grade.startsWith("小")) {
			return 5;
		}
		return chineseNumber(grade);
	}

	/**
	 * Highest grade taught -> its kk_grade_high label (1-5 小学, 6-9 初中); a label is kept.
	 */
	private String gradeHighInt2Str(Object value) {
		return labelOf(value, new CodeLabel() {
			@Override
			public String label(int grade) {
				if (grade <= 0) {
					return "";
				}
				String prefix = grade > 5 ? "初" : "小";
				for (String label : CommonUtils.getStringArray(R.array.kk_grade_high)) {
					if (label.startsWith(prefix)) {
						return label;
					}
				}
				return "";
			}
		});
	}

	/**
	 * 学生年级: 1 -> 一年级 ... 9 -> 九年级; "" otherwise
	 */
	public String gradeInt2Str(int grade) {
		if (grade >= 1 && grade <= CHINESE_NUMBERS.length()) {
			return CHINESE_NUMBERS.charAt(grade - 1) + "年级";
		}
		return "";
	}

	/**
	 * 年级学期 -> 序号: 一年级上 1, 一年级下 2, ... 六年级下 12 (kk_grades order). A label that
	 * cannot be read gives 1.
	 */
	public int gradeStr2Ints(String gradeStr) {
		int grade = chineseNumber(gradeStr);
		if (grade <= 0) {
			return 1;
		}
		int semester = gradeStr.endsWith("下") ? 2 : 1;
		return (grade - 1) * 2 + semester;
	}

	/**
	 * 年级学期序号 -> 年级: 1,2 -> 1; 3,4 -> 2; ...
	 */
	public int getGrades(int grade) {
		if (grade <= 0) {
			return 0;
		}
		return (grade + 1) / 2;
	}

	/**
	 * The grade number at the start of a label: "三年级上" 3, "3年级" 3; 0 when there is none.
	 */
	private int chineseNumber(String str) {
		if (TextUtils.isEmpty(str)) {
			return 0;
		}
		char c = str.charAt(0);
		int index = CHINESE_NUMBERS.indexOf(c);
		if (index >= 0) {
			return index + 1;
		}
		if (c >= '1' && c <= '9') {
			return c - '0';
		}
		return 0;
	}

	private int getCodeByLabel(String label, int arrayId) {
		if (TextUtils.isEmpty(label)) {
			return 0;
		}
		String[] array = CommonUtils.getStringArray(arrayId);
		for (int i = 0; i < array.length; i++) {
			if (label.equals(array[i])) {
				return i + 1;
			}
		}
		return 0;
	}

	/**
	 * A code from the server (position from 1) -> its label; a label is kept.
	 */
	private String getLabelByCode(Object value, final int arrayId) {
		return labelOf(value, new CodeLabel() {
			@Override
			public String label(int code) {
				String[] array = CommonUtils.getStringArray(arrayId);
				if (code >= 1 && code <= array.length) {
					return array[code - 1];
				}
				return "";
			}
		});
	}

	/**
	 * Names a code the server sent; "" when the code stands for nothing.
	 */
	private interface CodeLabel {
		String label(int code);
	}

	/**
	 * A value of the login reply -> its label: a number is a code, named by codeLabel; any other
	 * text is a label already and kept; "" for none.
	 */
	private static String labelOf(Object value, CodeLabel codeLabel) {
		String str = value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		int code = CommonUtils.parseInt(str);
		if (code <= 0 && !"0".equals(str)) {
			return str;
		}
		return codeLabel.label(code);
	}

	/**
	 * optString without the "null" text of a JSON null
	 */
	private static String getString(JSONObject jo, String key) {
		if (jo == null || jo.isNull(key)) {
			return "";
		}
		return jo.optString(key, "");
	}

	// ===================================================================================
	// 图片路径
	// ===================================================================================

	/**
	 * 根据图片Uri获取文件路径. A content Uri without a readable file is copied into the app's
	 * cache directory. Returns null when the image cannot be read.
	 */
	public String getPathByUri(Activity activity, Uri uri) {
		if (activity == null || uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			return null;
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (index >= 0) {
					path = cursor.getString(index);
				}
			}
		} catch (Exception e) {
			Logger.d("PersonalManager getPathByUri query:" + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
			return path;
		}
		return copyToCache(activity, uri);
	}

	private String copyToCache(Activity activity, Uri uri) {
		InputStream is = null;
		OutputStream os = null;
		try {
			is = activity.getContentResolver().openInputStream(uri);
			if (is == null) {
				return null;
			}
			File file = new File(activity.getCacheDir(), "kk_pick_" + System.currentTimeMillis() + ".jpg");
			os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			Logger.d("PersonalManager getPathByUri copy:" + e.getMessage());
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				Logger.d("PersonalManager getPathByUri close:" + e.getMessage());
			}
		}
	}
}
