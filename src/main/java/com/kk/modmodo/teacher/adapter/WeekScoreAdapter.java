/*
 * Shows seven days of grades as a row of cells, each with a weekday label and an icon. A, B and C,
 * in either case, map to their own drawables, and any other value maps to the no-result icon.
 */
package com.kk.modmodo.teacher.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;

import java.util.List;

public class WeekScoreAdapter extends ArrayAdapter<String> {

    //星期几
    private String[] weekTime = {"六", "日", "一", "二", "三", "四", "五"};
    //成绩图标
    private int[] weekScoreIcon = {R.drawable.kk_week_result_a, R.drawable.kk_week_result_b,
            R.drawable.kk_week_result_c, R.drawable.kk_week_result_none};

    public WeekScoreAdapter(Context context, List<String> sevenDaysScore) {
        super(context, 0, sevenDaysScore);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.kk_item_week_result,
                parent, false);
        TextView tv_week_time = (TextView) view.findViewById(R.id.kk_tv_time);
        ImageView iv_week_grade = (ImageView) view.findViewById(R.id.kk_iv_result);

        // The labels start on Saturday, so position 0 is Saturday and position 6 is Friday. The
        // list must hold at most seven entries, or this index goes out of range.
        tv_week_time.setText(weekTime[position]);
        String result = getItem(position);

        // Calling equalsIgnoreCase on the literal means a null grade never becomes the receiver,
        // so a null grade falls through to the none icon.
        if ("A".equalsIgnoreCase(result)) {
            iv_week_grade.setImageResource(weekScoreIcon[0]);
        } else if ("B".equalsIgnoreCase(result)) {
            iv_week_grade.setImageResource(weekScoreIcon[1]);
        } else if ("C".equalsIgnoreCase(result)) {
            iv_week_grade.setImageResource(weekScoreIcon[2]);
        } else {
            iv_week_grade.setImageResource(weekScoreIcon[3]);
        }
        return view;
    }
}
