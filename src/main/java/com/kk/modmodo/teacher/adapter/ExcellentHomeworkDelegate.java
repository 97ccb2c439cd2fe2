/*
 * Adapter for the nested rows under one excellent-homework issue. It shows subject, child name
 * with page count, teacher name and avatar, and the tick, cross and key counts. Views are cached
 * in a tagged holder and reused.
 */
package com.kk.modmodo.teacher.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.personal.avatar.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ExcellentHomeworkDelegate extends BaseAdapter {

	private List<HomeworkItem> itemData;
	private Activity mContext;
	private LayoutInflater mInflater;

	public ExcellentHomeworkDelegate(Activity context, List<HomeworkItem> item){
		this.mContext = context;
		this.itemData = item;
		mInflater = LayoutInflater.from(mContext);
	}


	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return (itemData == null ? 0 : itemData.size());
	}

	@Override
	public Object getItem(int position) {
		// Returns the index, not the HomeworkItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.kk_item_excellent_homework, null);
			holder = new ViewHolder();
			holder.tv_course_name = (TextView) convertView.findViewById(R.id.tv_course_name);
			holder.tv_name_and_page = (TextView) convertView.findViewById(R.id.tv_name_and_page);
			holder.kk_iv_avatar = (CircularImageView) convertView.findViewById(R.id.kk_iv_avatar);
			holder.tv_teacher_name = (TextView) convertView.findViewById(R.id.tv_teacher_name);
			holder.kk_tv_right_num = (TextView) convertView.findViewById(R.id.kk_tv_right_num);
			holder.kk_tv_wrong_num = (TextView) convertView.findViewById(R.id.kk_tv_wrong_num);
			holder.kk_tv_emphasis_num = (TextView) convertView.findViewById(R.id.kk_tv_emphasis_num);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		HomeworkItem item = itemData.get(position);

		holder.tv_course_name.setText(item.getEhSubjectName());
		holder.tv_name_and_page.setText("（来自"+item.getEhChildName()+"  共"+item.getEhPageCount()+"页）");
		holder.tv_teacher_name.setText(item.getEhTeacherName());
		String avatar = item.getEhTeacherAvater();
		// The avatar is loaded asynchronously through ImageLoader when a URL is present.
		if(!TextUtils.isEmpty(avatar)){
			ImageLoader.getInstance().displayImage(avatar,holder.kk_iv_avatar);
		} else {
			// The pending load is cancelled first, so a late image from the recycled row's earlier
			// URL cannot replace the default header.
			ImageLoader.getInstance().cancelDisplayTask(holder.kk_iv_avatar);
			holder.kk_iv_avatar.setImageResource(R.drawable.kk_homework_default_header);
		}

		// Prefixing "" makes these Strings; setText with a bare int would look the number up as a
		// string resource id.
		holder.kk_tv_right_num.setText(""+item.getEhTickCount());
		holder.kk_tv_wrong_num.setText(""+item.getEhCrossCount());
		holder.kk_tv_emphasis_num.setText(""+item.getEhKeyCount());

		return convertView;
	}

	class ViewHolder {
		TextView tv_course_name;
		TextView tv_name_and_page;
		CircularImageView kk_iv_avatar;
		TextView tv_teacher_name;
		TextView kk_tv_right_num;
		TextView kk_tv_wrong_num;
		TextView kk_tv_emphasis_num;

	}

}
