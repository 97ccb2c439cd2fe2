/*
 * Lets a teacher gather photographed homework pages for one subject and submit them. Pages are
 * read by CommonUtils.loadAlbum from a folder chosen by subject, as two lists: path1 feeds a
 * four-cell grid and path2 is paired with it by position. onResume reloads both lists, so pages
 * added in the camera screen appear on return. Tapping the upload text shows a progress dialog and
 * sends path1 through TeacherDoc.homeworkOrderFull, with uiHandler passed in for the reply. Any
 * reply that parses, success or not, finishes the activity and deletes both lists' files, and
 * onDestroy deletes them too.
 */
package com.kk.modmodo.teacher.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.kk.modmodo.teacher.R;
import com.kk.modmodo.teacher.dialog.SubWorkingDialog;
import com.kk.modmodo.teacher.utils.ActivityControl;
import com.kk.modmodo.teacher.utils.CommonUtils;
import com.kk.modmodo.teacher.utils.MyAsyncHttpClient;
import com.kk.modmodo.teacher.utils.TeacherDoc;
import com.kk.modmodo.teacher.utils.ToolToast;
import com.kk.modmodo.teacher.widget.NoScrollGridView;

import java.util.List;

import linj.FileOperateUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadWorkFragment extends BaseFragment implements View.OnClickListener {
    private TextView kk_tv_title, tv_upload_work;
    private ImageButton kk_ib_back;
    private Context mContext;
    private List<String> path1;
    private List<String> path2;
    private UploadWorkAdapter adapter;
    private NoScrollGridView wk_gw;
    private Handler uiHandler;
    private SubWorkingDialog workingDialog;
    /**
     * parentId comes from argument "data" and subject from "data1". Both are passed unchanged to
     * the adapter and to the submit request.
     */
    private int parentId, subject; // 1：语文，2：数学，3：英语
    /**
     * Folder name picked from subject in initDate. It stays null for any subject outside 1 to 3,
     * and that null is still passed to loadAlbum.
     */
    private String mSavePath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, parentId and subject stay 0, so no title is set and mSavePath remains
        // null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            parentId = bundle.getInt("data");
            subject = bundle.getInt("data1");
        }
        mViewFragment = inflater.inflate(R.layout.kk_fragment_upload_work, container, false);
        // initView must run before initDate, because initDate writes to kk_tv_title and wk_gw,
        // which initView looks up.
        initHandler();
        initView();
        initDate();
        return mViewFragment;
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // A Handler built without a Looper binds to the calling thread. Here that is the main
        // thread running onCreateView, so handleMessage may touch views and the dialog.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    case 106:
                        // The reply JSON arrives as a string in the message bundle under
                        // "homeworkOrderFull". An errorCode of 0 counts as success.
                        String homeworkOrderFull = msg.getData().getString("homeworkOrderFull");
                        JSONObject object1 = null;
                        try {
                            object1 = new JSONObject(homeworkOrderFull);
                            if (object1.getInt("errorCode") == 0) {
                                ToolToast.showLong("作业提交成功");
                                workingDialog.dismiss();
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            } else {
                                // On failure, a non-empty content.ext from the server is shown,
                                // otherwise a generic retry toast. If content is absent, no toast
                                // appears. In every case the dialog closes and the activity
                                // finishes.
                                if (object1.optJSONObject("content") != null) {
                                    if (!object1.optJSONObject("content").optString("ext").isEmpty()) {
                                        ToolToast.showLong(object1.optJSONObject("content").optString("ext"));
                                    } else {
                                        ToolToast.showLong("作业提交失败，请重试");
                                    }
                                }
                                workingDialog.dismiss();
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                            // Runs after both branches, so local photos are removed whether or not
                            // the submission succeeded. On a JSON parse error this line is
                            // skipped: the activity stays open and the files are kept for another
                            // try.
                            deleteFile(path1, path2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            workingDialog.dismiss();
                            ToolToast.showLong("作业提交失败，请重试");
                        }
                        break;

                }
            }
        };
    }

    private void initDate() {
        // Context captured here is later used by the dialog, album loading and file deletion.
        mContext = getContext();
        workingDialog = new SubWorkingDialog(mContext);
        if (subject == 1) {
            kk_tv_title.setText("提交语文作业");
        } else if (subject == 2) {
            kk_tv_title.setText("提交数学作业");
        } else if (subject == 3) {
            kk_tv_title.setText("提交英语作业");
        }
        // For example, subject 2 reads pages from the "kk_math_teacher" folder.
        switch (subject) {
            case 1:
                mSavePath = "kk_chinese_teacher";
                break;

            case 2:
                mSavePath = "kk_math_teacher";
                break;

            case 3:
                mSavePath = "kk_english_teacher";
                break;
        }
        // Arguments 1 and 2 select two lists from the same folder. deleteFile pairs them by index,
        // so path2.get(i) belongs with path1.get(i).
        path1 = CommonUtils.loadAlbum(mSavePath, 1, mContext);
        path2 = CommonUtils.loadAlbum(mSavePath, 2, mContext);
        adapter = new UploadWorkAdapter(getContext(), parentId, subject);
        wk_gw.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded every time the fragment resumes, including right after initDate and after
        // returning from the camera activity. This keeps the grid in step with the files on disk.
        path1 = CommonUtils.loadAlbum(mSavePath, 1, mContext);
        path2 = CommonUtils.loadAlbum(mSavePath, 2, mContext);
        // The upload control is hidden while there are no pages, so a submission with zero photos
        // cannot start from here.
        if (path1.isEmpty()) {
            tv_upload_work.setVisibility(View.GONE);
        } else {
            tv_upload_work.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        kk_tv_title = (TextView) mViewFragment.findViewById(R.id.kk_tv_title);
        tv_upload_work = (TextView) mViewFragment.findViewById(R.id.tv_upload_work);
        kk_ib_back = (ImageButton) mViewFragment.findViewById(R.id.kk_ib_back);
        wk_gw = (NoScrollGridView) mViewFragment.findViewById(R.id.wk_gw);
        kk_ib_back.setOnClickListener(this);
        tv_upload_work.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Deletes every listed page and its paired entry when the fragment is destroyed.
        deleteFile(path1, path2);
    }

    /**
     * Loops over path1's length, deleting path2's entry and then path1's at each index. path2 must
     * hold at least as many entries as path1.
     */
    private void deleteFile(List<String> path1, List<String> path2) {
        for (int i = 0; i < path1.size(); i++) {
            FileOperateUtil.deleteSourceFile(path2.get(i), mContext);
            FileOperateUtil.deleteSourceFile(path1.get(i), mContext);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.kk_ib_back:
                getActivity().finish();
                break;

            case R.id.tv_upload_work:
                workingDialog.show();
                // Sends parentId, subject, the page count and the path list; the two empty strings
                // are passed as they are. The dialog shown just before is dismissed in the
                // uiHandler case above.
                TeacherDoc.homeworkOrderFull(MyAsyncHttpClient.getClient(), parentId, "", subject, path1.size(), path1, "", uiHandler);
                break;
        }
    }

    //作业页面gridview的适配器
	public class UploadWorkAdapter extends BaseAdapter {
		private Context mContext;
		private int subject;
        private int parentId;

		public UploadWorkAdapter(Context context, int parentId, int subject) {
			mContext = context;
            this.parentId = parentId;
			this.subject = subject;
        }

        @Override
        public int getCount() {
            // Always four cells. A cell below path1.size() shows a stored page, the cell equal to
            // the size shows the add button, and any later cell stays as inflated.
            return 4;
        }

        @Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
			// A fresh cell is inflated on every call, ignoring the recycled view, so the listeners
			// below always capture this call's position i.
			View view1 = LayoutInflater.from(mContext).inflate( R.layout.kk_fragment_upload_grid, null);
			ImageView iv_wk = (ImageView) view1.findViewById(R.id.iv_wk);
			ImageView iv_path = (ImageView) view1.findViewById(R.id.iv_path);
			final TextView tv_wk_watch = (TextView) view1.findViewById(R.id.tv_wk_watch);
			TextView tv_wk_del = (TextView) view1.findViewById(R.id.tv_wk_del);
                if (i == 0) {
					showImg( i, iv_wk, iv_path, tv_wk_watch, tv_wk_del);
				} else if (i == 1) {
					showImg( i, iv_wk, iv_path, tv_wk_watch, tv_wk_del);
                } else if (i == 2) {
					showImg( i, iv_wk, iv_path, tv_wk_watch, tv_wk_del);
                } else if (i == 3) {
					showImg( i, iv_wk, iv_path, tv_wk_watch, tv_wk_del);
			}
			// View opens the full page at path1.get(i). The button is only made visible for
			// positions below path1.size().
			tv_wk_watch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String path = path1.get(i);
					if (path != null) {
						ActivityControl.getInstance().startWatchWorkActivity(getContext(), path);
					}
				}
			});
			// Delete removes the file and its path1 entry, then calls the fragment's onResume.
			// That reloads both lists from disk and redraws the grid.
			tv_wk_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String path = path1.get(i);
					if (path != null) {
                            FileOperateUtil.deleteSourceFile(path, getContext());
                            path1.remove(i);
					}
                        onResume();
                    }
			});
			// Opens the camera for this subject. New photos show up once onResume reloads the
			// album.
			iv_wk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                            ActivityControl.getInstance().startCameraActivity(mContext, subject);
                    }
				});
			return view1;
		}
		
		/**
		 * Example: with two pages in path1, cells 0 and 1 show thumbnails with view and delete,
		 * cell 2 shows the add button, and cell 3 shows neither.
		 */
		private void showImg(int i, ImageView iv_wk, ImageView iv_path, TextView watch, TextView del) {
			if (path1.size() > i) {
                watch.setVisibility(View.VISIBLE);
				del.setVisibility(View.VISIBLE);
				iv_path.setVisibility(View.VISIBLE);
                Glide.with(mContext).load(path1.get(i)).into(iv_path);
			} else if (path1.size() == i) {
				iv_wk.setVisibility(View.VISIBLE);
			}
		}
	}
}
