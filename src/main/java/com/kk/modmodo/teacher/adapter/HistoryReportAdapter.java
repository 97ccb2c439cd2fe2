/*
 * Builds a ListView of score groups with two row kinds: type-1 items are a plain header TextView
 * showing the item's name, and every other item is a container rebuilt on each bind from its score
 * map. For each score key 1 to 5 that has users, createItemView adds a title bar (label and count
 * between two coloured lines) and then a grid of avatars, six per row. Each avatar cell opens a
 * report detail screen on click. Sizes are computed once in the constructor and shared by every
 * builder. Avatars load asynchronously and are set only on a view in mListView still tagged with
 * the same URL.
 */
package com.kk.modmodo.teacher.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.activity.BaseActivity;
import com.kk.modmodo.teacher.bean.HistoryReportItem;
import com.kk.modmodo.teacher.bean.UserInfo;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.BitmapUtils;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.widget.RoundImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;
import java.util.Map;

public class HistoryReportAdapter extends ArrayAdapter<HistoryReportItem> {
    private Context mContext;
    /**
     * Pixel sizes computed once from dp values so every bind reuses them; marginTop also serves as
     * the row's side inset, the title bar's top margin and the label's horizontal padding.
     */
    private int marginTop, padding, mTwentyDP, mAvatarMarginLeft, mTwoDP, mLineHeight, mTextColor, mFiveDP;
    /**
     * List searched by tag when an avatar finishes loading, to find the view that should receive
     * the image.
     */
    private ListView mListView;
    private int mItemWidth; // 每个item的宽度
    private int mAvatarWidth; // 每个item头像的宽度

    /**
     * The context must be an Activity (for the screen width) and also a BaseActivity, because the
     * click handler and the image callback cast it; listView should be the list this adapter
     * feeds.
     */
    public HistoryReportAdapter(Context context, int resource, List<HistoryReportItem> objects, ListView listView) {
        super(context, resource, objects);
        mContext = context;
        marginTop = CommonUtils.dp2px(15);
        padding = CommonUtils.dp2px(10);
        mTwentyDP = CommonUtils.dp2px(20);
        mListView = listView;
        mAvatarMarginLeft = CommonUtils.dp2px(10);
        mTwoDP = CommonUtils.dp2px(2);
        mLineHeight = CommonUtils.dp2px(0.5f);
        // Row width is the screen width minus a 15 dp inset on each side.
        mItemWidth = CommonUtils.getScreenWidth((Activity) context) - marginTop * 2;
        // Six avatars and five gaps of mAvatarMarginLeft fill one row: with a 990 px row and 30 px
        // gaps, each avatar is (990 - 150) / 6 = 140 px square.
        mAvatarWidth = (mItemWidth - mAvatarMarginLeft * 5) / 6;
        mTextColor = Color.parseColor("#000002");
        mFiveDP = CommonUtils.dp2px(5);
    }

    @Override
    public boolean isEnabled(int position) {
        // Type-1 items are section headers, so they are neither selectable nor clickable; other
        // rows keep the default behaviour.
        int type = getItemViewType(position);
        if (type == 1) {
            return false;//让Item不响应点击事件
        } else {
            return super.isEnabled(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from the item, and with getViewTypeCount returning 2 the
        // ListView needs it to be 0 or 1 so recycled views match the row kind.
        return getItem(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemType = getItemViewType(position);
        HistoryReportItem item = getItem(position);
        // Header rows are a bare TextView, so the recycled view itself is reused without a holder.
        if (itemType == 1) {
            TextView mGroupTv;
            if (convertView == null) {
                mGroupTv = createGroupItem();
                convertView = mGroupTv;
            } else {
                mGroupTv = (TextView) convertView;
            }
            mGroupTv.setText(item.getName());
        } else {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated against the parent but not attached, so the ListView attaches the row
                // itself.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.kk_item_history_report, parent, false);
                holder = new ViewHolder();
                holder.mLlUInfos = (LinearLayout) convertView.findViewById(R.id.kk_ll_uinfos);
                // The holder caches the container so a recycled row skips the lookup.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The container is cleared and rebuilt on every bind, so no cell from the previous
            // item survives recycling.
            createItemView(holder.mLlUInfos, item.getScoreMap());
        }
        return convertView;
    }

    private TextView createGroupItem() {
        TextView tv = new TextView(getContext());
        tv.setTextColor(CommonUtils.getColor(R.color.kk_main_tab_default));
        tv.setBackgroundColor(CommonUtils.getColor(R.color.kk_avatar_border));
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(12);
        return tv;
    }

    // 创建每一个类型对应的item
    private void createItemView(LinearLayout itemView, Map<Integer, List<UserInfo>> map) {
        // Cleared first because a recycled row still holds the groups of the previous item.
        itemView.removeAllViews();
        if (map != null && map.size() > 0) {
            // Only keys 1 to 5 are read, in that order, so the best score group comes first; other
            // keys, and null or empty lists, add nothing.
            for (int i = 1; i < 6; i++) {
                List<UserInfo> list = map.get(i);
                if (list != null && list.size() > 0) {
                    itemView.addView(addTitle(i, list.size()));
                    itemView.addView(addUserInfos(list));
                }
            }
        }
    }

    // 添加标题
    private LinearLayout addTitle(int scoreType, int size) {
        // These defaults cover key 5 and any unmatched value; keys 1 to 4 override the background,
        // colour and label.
        int bgRes = R.drawable.kk_shape_score_bad;
        int textColor = CommonUtils.getColor(R.color.kk_main_tab_default);
        String score = "较差";
        if (scoreType == 1) {
            bgRes = R.drawable.kk_shape_score_excellent;
            textColor = CommonUtils.getColor(R.color.kk_score_excellent);
            score = "优";
        } else if (scoreType == 2) {
            bgRes = R.drawable.kk_shape_score_well;
            textColor = CommonUtils.getColor(R.color.kk_score_well);
            score = "良";
        } else if (scoreType == 3) {
            bgRes = R.drawable.kk_shape_score_medium;
            textColor = CommonUtils.getColor(R.color.kk_record_countdown);
            score = "中";
        } else if (scoreType == 4) {
            bgRes = R.drawable.kk_shape_score_passed;
            textColor = CommonUtils.getColor(R.color.kk_score_passed);
            score = "及格";
        }

        LinearLayout titleLl = new LinearLayout(getContext());
        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.topMargin = marginTop;
        titleLl.setLayoutParams(llParams);
        titleLl.setGravity(Gravity.CENTER_VERTICAL);

        View leftLine = new View(getContext());
        LinearLayout.LayoutParams leftLineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mLineHeight);
        // Both side lines have weight 1, so they split the width left over by the label equally
        // and keep the label centred.
        leftLineParams.weight = 1;
        leftLine.setBackgroundColor(textColor);
        leftLine.setLayoutParams(leftLineParams);
        titleLl.addView(leftLine);

        TextView tv = new TextView(getContext());
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(tvParams);
        tv.setPadding(marginTop, mFiveDP, marginTop, mFiveDP);
        // Shows the label followed by the group size in brackets, for example the key-2 label
        // followed by (3) for three users.
        tv.setText(score + "(" + size + ")");
        tv.setBackgroundResource(bgRes);
        tv.setTextColor(textColor);
        tv.setTextSize(15);
        titleLl.addView(tv);

        View rightLine = new View(getContext());
        LinearLayout.LayoutParams rightLineParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mLineHeight);
        rightLineParams.weight = 1;
        rightLine.setBackgroundColor(textColor);
        rightLine.setLayoutParams(rightLineParams);
        titleLl.addView(rightLine);
        return titleLl;
    }

    private LinearLayout addUserInfos(List<UserInfo> list) {
        LinearLayout llUInfos = new LinearLayout(getContext());
        LinearLayout.LayoutParams llUInfosParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llUInfos.setLayoutParams(llUInfosParams);
        llUInfos.setOrientation(LinearLayout.VERTICAL);

        boolean isAddMarginLeft = false, isAddMask = false;
        LinearLayout rowItem = null;
        for (int i = 0; i < list.size(); i++) {
            UserInfo info = list.get(i);
            // A new horizontal row starts at every sixth user (index 0, 6, 12 and so on), so eight
            // users give a full row of six and a second row of two; the first cell in each row
            // gets no left margin and the rest get the gap.
            if (i % 6 == 0) {
                isAddMarginLeft = false;
                rowItem = new LinearLayout(getContext());
                LinearLayout.LayoutParams llParams1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Within this branch only index 0 is below 5, so the first row gets a 20 dp top
                // margin and each later row gets 15 dp.
                if (i < 5) {
                    llParams1.topMargin = mTwentyDP;
                } else {
                    llParams1.topMargin = marginTop;
                }
                rowItem.setLayoutParams(llParams1);
                llUInfos.addView(rowItem);
            } else {
                isAddMarginLeft = true;
            }
            // rowItem is set here because index 0 always takes the row-creating branch before any
            // other cell is added.
            rowItem.addView(createUserItem(info, isAddMarginLeft, isAddMask));
        }
        return llUInfos;
    }

    /**
     * Each cell is a vertical column exactly one avatar wide: a rounded square image and a
     * single-line centred name beneath it.
     */
    private View createUserItem(final UserInfo info, boolean isAddMarginLeft, boolean isAddMask) {
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);

        RoundImageView iv = new RoundImageView(getContext());
        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
                mAvatarWidth, mAvatarWidth);
        iv.setLayoutParams(ivParams);
        iv.setRadius(mTwoDP);
        setAvatarImg(iv, info.getAvatar());
        ll.addView(iv);

        TextView tv = new TextView(getContext());
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                mAvatarWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        tvParams.topMargin = mTwoDP;
        tv.setLayoutParams(tvParams);
        // The full name is the last name followed by the first name, with no separator.
        tv.setText(info.getLastName() + info.getFirstName());
        tv.setTextSize(10);
        tv.setSingleLine();
        tv.setTextColor(mTextColor);
        tv.setGravity(Gravity.CENTER);
        ll.addView(tv);

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                mAvatarWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(llParams);
        // The margin is set on the params object already given to the view; it takes effect
        // because layout has not run yet.
        if (isAddMarginLeft) {
            llParams.leftMargin = mAvatarMarginLeft;
        }
        setUserClick(ll, info);
        return ll;
    }

    private void setUserClick(LinearLayout ll, final UserInfo info) {
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail screen with the user's id, status and textbook, the full name
                // as title and grade plus textbook as subtitle; mContext must be a BaseActivity
                // for this cast.
                ActivityControl.getInstance().startSearchReportDetailActivity(
                        (BaseActivity) mContext, info.getId(), info.getStatus(),
                        info.getTextbook(), info.getLastName() + info.getFirstName(),
                        info.getGrade() + " " + info.getTextbook(), null);
            }
        });
    }

    private void setAvatarImg(final RoundImageView view, final String url) {
        // The placeholder is set first, so an empty URL or an image still loading shows the
        // default avatar.
        view.setImageResource(R.drawable.kk_homework_default_header);
        if (!TextUtils.isEmpty(url)) {
            // Tagging the view with the URL lets the completion callback find it by tag in
            // mListView.
            view.setTag(url);
            ImageLoader.getInstance().displayImage(url, view, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View loadView, Bitmap loadBitmap) {
                    // Nothing is applied if the activity is finishing or the load produced no
                    // bitmap.
                    if (!((BaseActivity) mContext).isFinishing() && loadBitmap != null) {
                        // The view is looked up in the list by the finished URL rather than taken
                        // from the callback, so the bitmap goes only to a view in the list that
                        // still carries that URL, clipped to the avatar size.
                        View view = mListView.findViewWithTag(imageUri);
                        if (view != null) {
                            ((ImageView) view).setImageBitmap(BitmapUtils.clipBitmap(loadBitmap,
                                    mAvatarWidth, mAvatarWidth));
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds the container for one row's score groups.
     */
    private class ViewHolder {
        private LinearLayout mLlUInfos;
    }

}
