/*
 * Builds one tag view per adapter position, wraps each in a TagView container and lays the
 * containers out as a flow, keeping the positions of checked tags in a sorted set. A tap on a
 * container goes through doSelect, which updates that set and the containers' checked state, and
 * only then reaches the click listener. Calling setAdapter registers this layout for data changes,
 * so each later onChanged drops the selection and rebuilds every container from the adapter.
 * Because containers are added in position order, a position is also the container's child index.
 */
package com.kk.modmodo.teacher.widget.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Set;
import java.util.TreeSet;

/**
 * A FlowLayout of tags built by a TagAdapter. A tap toggles the tag's selection (at most
 * setMaxSelectCount tags; with 1 a tap moves the selection) and then reports the tap to the
 * OnTagClickListener. A selected tag is shown through the checked and selected state of its view.
 */
public class TagFlowLayout extends FlowLayout implements TagAdapter.OnDataChangedListener {
    private TagAdapter<?> mTagAdapter;
    /** -1: no limit. */
    private int mSelectedMax = -1;
    /**
     * Positions of checked tags, ascending because it is a TreeSet; doSelect relies on each
     * position equalling its container's child index.
     */
    private final Set<Integer> mSelectedView = new TreeSet<>();
    private OnSelectListener mOnSelectListener;
    private OnTagClickListener mOnTagClickListener;

    public interface OnSelectListener {
        void onSelected(Set<Integer> selectPosSet);
    }

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        mOnSelectListener = onSelectListener;
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        mOnTagClickListener = onTagClickListener;
    }

    public void setMaxSelectCount(int count) {
        mSelectedMax = count;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        mTagAdapter = adapter;
        // From now on, adapter changes come back through onChanged.
        mTagAdapter.setOnDataChangedListener(this);
        // Old positions may not match the new data, so the selection restarts from the adapter's
        // pre-checked positions.
        mSelectedView.clear();
        changeAdapter();
    }

    public TagAdapter<?> getAdapter() {
        return mTagAdapter;
    }

    @Override
    public void onChanged() {
        mSelectedView.clear();
        changeAdapter();
    }

    private void changeAdapter() {
        // Runs before the null check, so a null adapter leaves the layout empty.
        removeAllViews();
        if (mTagAdapter == null) {
            return;
        }
        for (int i = 0; i < mTagAdapter.getCount(); i++) {
            addTag(mTagAdapter, i);
        }
    }

    private <T> void addTag(TagAdapter<T> adapter, final int position) {
        T item = adapter.getItem(position);
        final View tagView = adapter.getView(this, position, item);
        final TagView container = new TagView(getContext());
        // The tag's own margins go to the container; the tag fills the container.
        ViewGroup.LayoutParams lp = tagView.getLayoutParams();
        // The tag's own params are converted to this layout's type so its margins apply to the
        // container.
        container.setLayoutParams(lp != null ? generateLayoutParams(lp) : generateDefaultLayoutParams());
        tagView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // An input tag keeps its own focus and pressed states.
        if (!(tagView instanceof EditText)) {
            // The tag draws with its container's states, so the container's checked, selected and
            // pressed states show in the tag's drawables.
            tagView.setDuplicateParentStateEnabled(true);
        }
        container.addView(tagView);
        addView(container);

        // A tag starts checked if it is in the pre-checked list or the adapter's setSelected
        // returns true for it; the max count is not applied here.
        if (adapter.getPreCheckedList().contains(position) || adapter.setSelected(position, item)) {
            mSelectedView.add(position);
            container.setChecked(true);
        }

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection runs first, so the click listener already sees the new checked state;
                // its boolean result is not used.
                doSelect(container, position);
                if (mOnTagClickListener != null) {
                    mOnTagClickListener.onTagClick(tagView, position, TagFlowLayout.this);
                }
            }
        });
    }

    private void doSelect(TagView child, int position) {
        if (!child.isChecked()) {
            // This branch needs exactly one checked tag. Example: with max 1 and {3} checked,
            // tapping tag 5 unchecks child 3, and the set becomes {5}.
            if (mSelectedMax == 1 && mSelectedView.size() == 1) {
                // Single choice: the selection moves to the tapped tag.
                int prePos = mSelectedView.iterator().next();
                View preView = getChildAt(prePos);
                if (preView instanceof TagView) {
                    ((TagView) preView).setChecked(false);
                }
                mSelectedView.clear();
            } else if (mSelectedMax > 0 && mSelectedView.size() >= mSelectedMax) {
                // Limit reached: with max 2 and {0, 4} checked, tapping tag 1 changes nothing and
                // no select callback fires.
                return;
            }
            child.setChecked(true);
            mSelectedView.add(position);
        } else {
            child.setChecked(false);
            mSelectedView.remove(position);
        }
        if (mOnSelectListener != null) {
            // The listener gets a copy, so it cannot change the internal set.
            mOnSelectListener.onSelected(new TreeSet<>(mSelectedView));
        }
    }

    /**
     * Holds one tag view; its checked (and selected) state is passed on to the tag's drawables.
     */
    static class TagView extends FrameLayout implements Checkable {
        private static final int[] CHECK_STATE = {android.R.attr.state_checked};
        private boolean mChecked;

        TagView(Context context) {
            super(context);
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // One extra slot is reserved for state_checked; without it there is no room to merge
            // that state into the array.
            int[] states = super.onCreateDrawableState(extraSpace + 1);
            if (mChecked) {
                mergeDrawableStates(states, CHECK_STATE);
            }
            return states;
        }

        @Override
        public void setChecked(boolean checked) {
            if (mChecked != checked) {
                mChecked = checked;
                refreshDrawableState();
            }
            // Selected is set on every call, even when checked did not change, so it always
            // follows the checked state.
            setSelected(checked);
        }

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public void toggle() {
            setChecked(!mChecked);
        }
    }
}
