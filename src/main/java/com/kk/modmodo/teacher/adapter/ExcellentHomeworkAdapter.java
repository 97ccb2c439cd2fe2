/*
 * Outer list of excellent-homework issues. Each row shows the issue number and creation date and
 * hosts a NoScrollListView backed by an ExcellentHomeworkDelegate over that issue's homework
 * items. Clicking a nested item opens the show activity for that HomeworkItem through
 * ActivityControl.
 */
package com.kk.modmodo.teacher.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.bean.ExcellentHomeworkItem;
import com.kk.modmodo.teacher.bean.HomeworkItem;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.Logger;
import com.kk.modmodo.teacher.widget.NoScrollListView;

import java.util.List;

public class ExcellentHomeworkAdapter extends BaseAdapter {

	private List<ExcellentHomeworkItem> itemData;
	private Activity mContext;
	private LayoutInflater mInflater;


	public ExcellentHomeworkAdapter(Activity context, List<ExcellentHomeworkItem> item){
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
		// Returns the index rather than the item, so callers must read itemData themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and then reused, with their views cached in the tagged holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.kk_item_excellent_homework_group, null);
			holder = new ViewHolder();
			holder.tv_homework_title = (TextView) convertView.findViewById(R.id.tv_homework_title);
			holder.tv_homework_time = (TextView) convertView.findViewById(R.id.tv_homework_time);
			holder.lv_data_group_view = (NoScrollListView) convertView.findViewById(R.id.lv_data_group_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		holder.tv_homework_title.setText("第 " +itemData.get(position).getNum()+ " 期");
		holder.tv_homework_time.setText(itemData.get(position).getDate()+" 生成");

		// A fresh nested adapter is built on every bind, so the inner list always reflects the
		// current row's items.
		holder.lv_data_group_view.setAdapter(new ExcellentHomeworkDelegate(mContext, itemData.get(position).getHomeworkItem()));

		// The listener is reinstalled on each bind so the captured outer position matches the row
		// this view now shows.
		holder.lv_data_group_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int positionItem, long id) {
				Logger.d("position  "+positionItem);
				// positionItem indexes the nested list, while position picks the issue.
				HomeworkItem homeworkItem = itemData.get(position).getHomeworkItem().get(positionItem);
				if(homeworkItem !=null){
					ActivityControl.getInstance().startEHShowToHighlightActivity(mContext,homeworkItem,false,true);
				}
			}
		});


		return convertView;
	}

	class ViewHolder {
		//所在期数
		TextView tv_homework_title;
		TextView tv_homework_time;
		//一个lsitview
		NoScrollListView lv_data_group_view;
	}


}
