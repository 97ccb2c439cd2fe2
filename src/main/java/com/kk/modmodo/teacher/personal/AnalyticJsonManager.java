/*
 * Turns server JSON for a marked homework order into PageItem and PostilItem beans for display.
 * analyticPageInfo walks the pages and feeds each page's "marks" string to analyticAllMarks and
 * its "fuheRecords" string to analyticAllFuhes. Both append into one list, so ordinary marks come
 * before review records. Each mark object is converted by analyticSingleMark, which maps server
 * mark types onto the app's postil types and, for image marks, builds the sub-image with its voice
 * notes. The single instance holds no state, so calls need no order.
 */
package com.kk.modmodo.teacher.personal;

import android.text.TextUtils;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.bean.ImgAnswerItem;
import com.kk.modmodo.teacher.bean.PageItem;
import com.kk.modmodo.teacher.bean.PostilItem;
import com.kk.modmodo.teacher.bean.StandbyPostilInfo;
import com.kk.modmodo.teacher.bean.VoiceItem;
import com.kk.modmodo.teacher.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticJsonManager {
	
	private static final AnalyticJsonManager mAnalyticJsonManager = new AnalyticJsonManager();
	
	public static AnalyticJsonManager getInstance() {
		return mAnalyticJsonManager;
	}
	
	private AnalyticJsonManager() {
		
	}

	/**
	 * 解析批注
	 */
	public List<PageItem> analyticPageInfo(JSONObject jsonOrder, HomeworkItem homeworkItem) throws Exception {		
		// Also copies the subject id into the given homework item when one is passed.
		int subjectId = jsonOrder.optJSONObject("subject").optInt("id");//作业对应的学科ID
		if (homeworkItem != null) {
			homeworkItem.setSubjectId(subjectId);
		}

		JSONArray ja = jsonOrder.optJSONArray("pages");
		List<PageItem> list = new ArrayList<PageItem>();
		for (int i = 0; i < ja.length(); i++) {
			PageItem item = new PageItem();
			JSONObject jsonItem = ja.getJSONObject(i);
			item.setId(jsonItem.optInt("id"));
			item.setWidth(jsonItem.optInt("width"));
			item.setHeight(jsonItem.optInt("height"));
			item.setUrl(jsonItem.optString("url"));

			//解析所有批注
			List<PostilItem> listPostils = new ArrayList<PostilItem>();
			// The marks arrive as a JSON array encoded in a string; optString yields "" when the
			// key is missing, and such pages get no marks.
			String marks = jsonItem.optString("marks");//第一种格式
			if (!TextUtils.isEmpty(marks)) {
				analyticAllMarks(marks, listPostils);
			}
			
			//解析复核老师对学生批注的打分
			String fuheRecords = jsonItem.optString("fuheRecords");//第二种格式
			if (!TextUtils.isEmpty(fuheRecords)) {
				analyticAllFuhes(fuheRecords, listPostils);
			}
			
			item.setListPostils(listPostils);
			list.add(item);
		}
		return list;
	}
	
	/**
	 * 解析一页作业中的所有批注
	 */
	public void analyticAllMarks(String marks, List<PostilItem> listPostils) throws JSONException {
		// Parses the string itself, so malformed text throws JSONException to the caller.
		JSONArray jaMarks = new JSONArray(marks);
		for (int j = 0; j < jaMarks.length(); j++) {
			JSONObject joMark = jaMarks.optJSONObject(j);
			PostilItem pItem = analyticSingleMark(joMark);
			listPostils.add(pItem);
		}
	}
	
	/**
	 * 解析一页作业中的所有批注（专门解析主页面规范批改页面）
	 */
	public void analyticAllCollectMarks(String marks, List<PostilItem> listPostils, List<StandbyPostilInfo> lisStandbyInfo) throws JSONException {
		JSONArray jaMarks = new JSONArray(marks);
		for (int j = 0; j < jaMarks.length(); j++) {
			JSONObject joMark = jaMarks.optJSONObject(j);
			// Each entry wraps its mark as a JSON string under "mark"; entries whose value is
			// missing, empty or the text "null" are skipped whole.
			String markStr = joMark.optString("mark");
			if (markStr == null || markStr.equals("null") || markStr.length() == 0) {
				continue;
			}
			
			JSONObject mark = new JSONObject(markStr);
			
			PostilItem pItem = analyticSingleMark(mark);
			// Both lists gain one element per kept entry, so index i of listPostils lines up with
			// index i of lisStandbyInfo.
			listPostils.add(pItem);
			
			StandbyPostilInfo standbyInfo = new StandbyPostilInfo();
			standbyInfo.setName(joMark.optString("name", ""));
			standbyInfo.setStududentName(joMark.optString("stududentName"));
			standbyInfo.setGrade(joMark.optInt("grade"));
			standbyInfo.setSubjectName(joMark.optJSONObject("subject").optString("name"));
			lisStandbyInfo.add(standbyInfo);
		}
	}
	
	/**
	 * 解析学生的所有规范批改打分信息
	 */
	public void analyticAllFuhes(String fuheRecords, List<PostilItem> listPostils) throws JSONException {		
		JSONArray jaFuhes = new JSONArray(fuheRecords);
		// An empty array leaves the list unchanged.
		if (jaFuhes == null || jaFuhes.length() <= 0) {
			return;
		}
		
		final int len = jaFuhes.length();
		for (int j = 0; j < len; j++) {
			JSONObject joFuhe = jaFuhes.optJSONObject(j);
			PostilItem pItem = new PostilItem();
			
			pItem.setId(joFuhe.optInt("id"));
			// Type 8 marks a review record; analyticSingleMark never produces 8, so the two kinds
			// stay apart.
			pItem.setType(8);//复核批注
			pItem.setX((float) joFuhe.optDouble("x"));
			pItem.setY((float) joFuhe.optDouble("y"));
			
			pItem.setRecheckResult(joFuhe.optInt("recheckResult"));//复核批注的结果
			pItem.setDeal(joFuhe.optInt("deal"));//是否已经处理过
			pItem.setText(joFuhe.optString("comment"));//复核老师的评语
			pItem.setLeft(true);
			
			JSONArray jaMarks = joFuhe.optJSONArray("marks");//规范批改打标对应的作业批注
			// Only the first linked mark becomes the sub postil; any further ones are ignored.
			if (jaMarks != null && jaMarks.length() > 0) {
				PostilItem childPItem = analyticSingleMark(jaMarks.optJSONObject(0));
				pItem.setSubPi(childPItem);
			}				
			listPostils.add(pItem);
		}
	}
	
	/**
	 * 解析单个批注
	 */
	public PostilItem analyticSingleMark(JSONObject joMark) throws JSONException {
		PostilItem pItem = new PostilItem();
		
		final int type = joMark.optInt("type");
		// Server types map to app types as 6→4 and 8→7 for voice, 2→1 and 7→5 for text, and 0→2
		// and 9→6 for images. Any other type leaves the postil's type unset here and fills only
		// the shared fields below.
		if (type == 6 || type == 8) {
			//解析语音
			if (type == 6) {//老师语音
				pItem.setType(4);
			} else if (type == 8){ //学生语音
				pItem.setType(7);
			}
			// For voice marks the text field holds the audio URL rather than words.
			pItem.setText(joMark.optString("url"));
			pItem.setSeconds(joMark.optInt("seconds"));
		} else if (type == 2 || type == 7) {
			//解析文字
			if (type == 2) {//老师文字
				pItem.setType(1);
			} else if (type == 7) {//学生文字
				pItem.setType(5);
			}
			pItem.setText(joMark.optString("simpleComment"));
		} else if (type == 0 || type == 9) {
			//解析小图片
			if (type == 0) {//学生图片
				pItem.setType(2);
			} else if (type == 9) {//老师图片
				pItem.setType(6);
			}
			String subImg = joMark.optString("subImg");
			// optString turns a JSON null into "null", so both that text and an empty value mean
			// no sub-image.
			if (!subImg.equals("null") && !TextUtils.isEmpty(subImg)) {//子批注
				JSONObject subImgJo = joMark.optJSONObject("subImg");
				ImgAnswerItem imgAnswerItem = new ImgAnswerItem();				
				imgAnswerItem.setUrl(subImgJo.optString("url"));//小图url
				pItem.setSubImgId(subImgJo.optInt("id"));//对应的小图批注id
				
				//子批注中可能会包含语音，但肯定不会有文字登其它
				String voiceMarks = subImgJo.optString("marks");
				if (!TextUtils.isEmpty(voiceMarks)) {
					ArrayList<VoiceItem> listVoices = new ArrayList<VoiceItem>();
					JSONArray jaVoices = new JSONArray(voiceMarks);
					for (int k = 0; k < jaVoices.length(); k++) {
						VoiceItem voiceItem = new VoiceItem();
						JSONObject joVoice = jaVoices.optJSONObject(k);
						voiceItem.setId(joVoice.optInt("id"));//语音批注的id
						voiceItem.setSeconds(joVoice.optInt("seconds"));//语音时长
						voiceItem.setX((float)joVoice.optDouble("x"));
						voiceItem.setY((float)joVoice.optDouble("y"));
						voiceItem.setPath(joVoice.optString("url"));//语音url
						
						final int voiceType = joVoice.optInt("type");//语音类型
						// Voice types 3 and 4 get their own labels; every other value, including a
						// missing type read as 0, gets the summary label.
						if (voiceType == 3) {
							voiceItem.setType(CommonUtils.getString(R.string.kk_voice_type_thinking));
						} else if (voiceType == 4){
							voiceItem.setType(CommonUtils.getString(R.string.kk_voice_type_course));
						} else {
							voiceItem.setType(CommonUtils.getString(R.string.kk_voice_type_summary));
						}
						listVoices.add(voiceItem);
					}
					imgAnswerItem.setList(listVoices);
				}
				pItem.setItem(imgAnswerItem);//设置图片批注Item
			}
		}
		// These shared fields are set for every type, after the type-specific ones.
		pItem.setId(joMark.optInt("id"));//批注id
		pItem.setX((float)joMark.optDouble("x"));
		pItem.setY((float)joMark.optDouble("y"));
		pItem.setLeft(true);
		pItem.setImgUrl(joMark.optString("imgUrl", ""));
		
		return pItem;
	}
}
