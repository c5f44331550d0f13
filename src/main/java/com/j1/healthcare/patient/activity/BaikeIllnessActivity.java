/*
 * Shows a two-level browser of illness departments plus a keyword search box. After the views are
 * wired, the department tree is filled twice: first from a local database on a background thread,
 * then from a server request. Both paths end in refreshParentLayout, which rebuilds the top-level
 * names and the name-to-children map, selects the first entry and calls refreshChildLayout to fill
 * the second level. The lists and maps given to the adapters at setup are cleared and refilled in
 * place and then notified; they are never reassigned. Typing more than one non-blank character
 * asks for suggestions, and choosing one or pressing search opens the result screen.
 */
package com.j1.healthcare.patient.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.j1.healthcare.patient.R;
import com.j1.healthcare.patient.adapter.BaikeClassifyTitleAdapter;
import com.j1.healthcare.patient.adapter.BaikeIllnessChildernAdapter;
import com.j1.healthcare.patient.business.SQLOperateImpl;
import com.j1.healthcare.patient.utils.StringUtils;
import com.j1.healthcare.patient.view.ActionBar;
import com.j1.healthcare.patient.view.NoScrollGridView;
import com.j1.pb.model.HYBaike;
import com.j1.pb.model.HYQuestion;
import com.j1.wireless.sender.HYBaikeSender;
import com.j1.wireless.sender.HYResponseModel;
import com.j1.wireless.sender.HYSenderManager;
import com.j1.wireless.sender.HYSenderResultModel;
import com.j1.wireless.sender.HYViewSenderCallback;
import com.j1.wireless.viewcache.HYIllnessCheckCacheBean;
import com.j1.wireless.viewcache.HYSearchRemindCacheBean;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 疾病知识
 *
 */
public class BaikeIllnessActivity extends BaseActivity {
    private Context mContext;
    @ViewInject(R.id.ab_title)
    private ActionBar titleBar;
    // 疾病知识的数据结构
    private List<String> firstDepartmentName;
    /**
     * Maps each top-level department name to its child departments. refreshParentLayout writes it
     * and refreshChildLayout reads it; if two departments share a name, only the last one's
     * children are kept.
     */
    private HashMap<String, List<HYQuestion.Department>> firstChildDepartment;
    /**
     * Second-level names and a map from each name to its own children. Both go to
     * childDepartmentAdapter in initLayout, so refreshChildLayout clears and refills them rather
     * than replacing them.
     */
    private List<String> secondDepartmentName;
    private HashMap<String, List<HYQuestion.Department>> secondChildDepartment;
    private HYIllnessCheckCacheBean cacheBean;
    /**
     * Filled by LoadDepartmentThread from database rows and handed to refreshParentLayout through
     * updateHandler.
     */
    private List<HYQuestion.Department> parentDepartmentContainer ;
    // 头部一级导航图标
    @ViewInject(R.id.nsgv_headtitle)
    private NoScrollGridView parentDepartmentGridView;
    // 二级导航
    @ViewInject(R.id.elv_department)
    private ExpandableListView childDepartmentListView;
    private BaikeClassifyTitleAdapter parentDepartmentAdapter;
    private BaikeIllnessChildernAdapter childDepartmentAdapter;
    // 检索页面所有的孩子
    private View headView;
    // 竖分割线
    @ViewInject(R.id.vw_ver_divider)
    private View verticalDivider;
    private SQLOperateImpl sqlOperation;

    private ArrayAdapter<String> remindAdapter;
    private String keywords ;
    /**
     * Message code that LoadDepartmentThread sends and updateHandler matches.
     */
    private final int UPDATE = 1;
    /**
     * Backing list for the suggestion dropdown, refilled from remindCacheBean.resultList after
     * each successful suggestion request.
     */
    private List<String> remindkeywords= new ArrayList<String>();
    private HYSearchRemindCacheBean remindCacheBean = new HYSearchRemindCacheBean();
    @ViewInject(R.id.actv_search)
    private AutoCompleteTextView actvSearchKeywords;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baikeillness);
        // Injection must come before initTitle and initLayout, because both use injected views.
        // initVariables must also run before initLayout, which reads firstDepartmentName and
        // cacheBean.
        ViewUtils.inject(this);
        initVariables();
        initTitle();
        initLayout();
        initAutoComplete();
        // 防止键盘弹起
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 先加载本地
        loadIllnessFromDb();
        // 再从服务器获取
        loadIllnessFromServer();
    }

    private void initVariables() {
        mContext = this;
        cacheBean = new HYIllnessCheckCacheBean();
        firstDepartmentName = new ArrayList<String>();
        firstChildDepartment = new HashMap<String, List<HYQuestion.Department>>();
        secondDepartmentName = new ArrayList<String>();
        secondChildDepartment = new HashMap<String, List<HYQuestion.Department>>();
        parentDepartmentContainer = new ArrayList<HYQuestion.Department>();
        sqlOperation = new SQLOperateImpl(mContext);
    }

    private void initTitle() {
        titleBar.setTitle("疾病知识");
        titleBar.setConfirmVisible(View.VISIBLE);
        titleBar.setConfirmImage(R.drawable.back_to_hall);
        titleBar.setOnClickListener(clickListener);
    }

    private void initLayout() {
        headView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.baikeillness_drug_head_view, null);
        // Binds fields whose views sit inside the inflated header, which is added to the
        // expandable list as its header row.
        ViewUtils.inject(this, headView);
        childDepartmentListView.addHeaderView(headView);
        setVerticalDividerVisibility(cacheBean.departmentList);
        // Here firstDepartmentName was just created and is still empty, so the grid starts with
        // one column. refreshParentLayout later sets the real count.
        if (firstDepartmentName.size() == 0) {
            parentDepartmentGridView.setNumColumns(1);
        } else {
            parentDepartmentGridView.setNumColumns(firstDepartmentName.size());
        }
        parentDepartmentGridView.setColumnWidth(this);
        parentDepartmentAdapter = new BaikeClassifyTitleAdapter(mContext, firstDepartmentName);
        parentDepartmentAdapter.setViewType(BaikeClassifyTitleAdapter.ILLNESS);
        parentDepartmentGridView.setAdapter(parentDepartmentAdapter);
        childDepartmentAdapter = new BaikeIllnessChildernAdapter(mContext, secondDepartmentName, secondChildDepartment);
        childDepartmentListView.setAdapter(childDepartmentAdapter);
    }

    private void initAutoComplete(){
        actvSearchKeywords.addTextChangedListener(textWatcher);
        actvSearchKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The cast holds because the suggestion adapter uses
                // android.R.layout.simple_dropdown_item_1line, whose item view is a TextView.
                TextView textview = (TextView)view;
                keywords = textview.getText().toString();
                // doSearch reads the box text again, so the search runs on what the box holds
                // after the pick.
                doSearch();

            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            keywords = s.toString();
            // Example: "a" sends no request, "ab" sends one, and a blank string of any length
            // sends none.
            if(StringUtils.isNotBlank(keywords) && keywords.length() > 1){
                loadRemindKeywords();
            }
        }
    };

    private void loadRemindKeywords(){
        // Opens the dropdown with the current adapter while the new suggestions are still on their
        // way.
        actvSearchKeywords.showDropDown();
        HYSenderResultModel resultModel = HYBaikeSender.senderKeyWords(remindCacheBean,keywords);
        // Suggestions are fetched quietly: no loading indicator and no error display. On failure
        // the old suggestions stay.
        resultModel.isShowLoadding = false;
        resultModel.isShowError = false;

        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                remindkeywords.clear();
                remindkeywords.addAll(remindCacheBean.resultList);
                // A new ArrayAdapter is built on each success and attached to the box, replacing
                // any earlier one.
                remindAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, remindkeywords);
                actvSearchKeywords.setAdapter(remindAdapter);
                remindAdapter.notifyDataSetChanged();
                LogUtils.e(" remindCacheBean.resultList:" + remindCacheBean.resultList.size());
                for (String s : remindkeywords) {
                    LogUtils.e("for s:" + s);
                }

            }

            @Override
            public void failure(HYResponseModel responseModel) {

            }
        }, this);
    }

    @OnClick(value = { R.id.ib_search_done})
    public void clickView(View v) {
        switch (v.getId()) {
            case R.id.ib_search_done:
                doSearch();
                break;

            default:
                break;
        }
    }

    private void  doSearch(){
        // The text is read from the box itself, so the button and a dropdown pick behave the same
        // way. A blank box only shows the hint toast.
        keywords = actvSearchKeywords.getText().toString();
        if (StringUtils.isBlank(keywords)) {
            Toast.makeText(mContext, R.string.baike_search_hint,
                    Toast.LENGTH_SHORT).show();
        } else {
            // 进行跳转
            Intent searchIntent = new Intent();
            searchIntent.setClass(mContext, BaikeSearchResultActivity.class);
            Bundle b = new Bundle();
            // The result screen receives two extras under the keys "searchType" and "keyWords".
            b.putSerializable("searchType", HYBaike.SearchType.SearchIllness);
            b.putString("keyWords",actvSearchKeywords.getText().toString());
            searchIntent.putExtras(b);
            startActivity(searchIntent);
        }
    }

    @OnItemClick(value = { R.id.nsgv_headtitle })
    private void onTitleItemClickListener(AdapterView<?> parent, View view, int position, long id) {
        String parentName = (String) parent.getItemAtPosition(position);
        // 控制背景的改变
        if (firstDepartmentName != null && position <= firstDepartmentName.size() - 1) {
            parentDepartmentAdapter.setCurrentName(position);
            parentDepartmentAdapter.notifyDataSetChanged();
        }
        refreshChildLayout(parentName);
    }

    /**
     * 从服务器加载疾病知识
     */
    private void loadIllnessFromServer() {
        HYSenderResultModel resultModel = HYBaikeSender.senderIllnesses(cacheBean);
        HYSenderManager.senderService(resultModel, new HYViewSenderCallback() {

            @Override
            public void success(HYResponseModel responseModel) {
                LogUtils.v("load illness check success!");
                // A success rebuilds both levels from cacheBean.departmentList. A failure only
                // updates the divider, so data loaded from the database stays on screen.
                refreshParentLayout(cacheBean.departmentList);
            }

            @Override
            public void failure(HYResponseModel responseModel) {
                LogUtils.e("load illness check failed,fail info = " + responseModel.errorInfo);
                setVerticalDividerVisibility(cacheBean.departmentList);
            }
        }, mContext);
    }

    private void refreshParentLayout(List<HYQuestion.Department> departments) {
        // A null or empty list returns early, leaving the current lists and selection unchanged.
        if(departments != null && departments.size() != 0){
            setVerticalDividerVisibility(departments);
            firstDepartmentName.clear();
            firstChildDepartment.clear();
            for (HYQuestion.Department parentDeparment : departments) {
                firstDepartmentName.add(parentDeparment.getName());
                // Example: departments A with children a1 and a2, and B with none, give names [A,
                // B] and a map A→[a1, a2], B→[]. The grid gets 2 columns, A is selected, and the
                // second level is built from a1 and a2.
                firstChildDepartment.put(parentDeparment.getName(), parentDeparment.getChildrenList());
            }
            if (firstDepartmentName.size() == 0) {
                parentDepartmentGridView.setNumColumns(1);
            } else {
                parentDepartmentGridView.setNumColumns(firstDepartmentName.size());
            }
            parentDepartmentGridView.setColumnWidth(this);
            parentDepartmentAdapter.notifyDataSetChanged();
            if (firstDepartmentName.size() > 0) {
                // Every refresh moves the highlight back to the first department, whatever was
                // chosen before.
                parentDepartmentAdapter.setCurrentName(0);
                refreshChildLayout(firstDepartmentName.get(0));
            } else {
                refreshChildLayout(null);
            }
        }
    }

    /**
     * 二级导航的刷新.
     *
     * @param childDepartmentKey
     */
    private void refreshChildLayout(String childDepartmentKey) {
        // A null key, a name not in the map, or a department with no children all empty the second
        // level. Without this, the list would keep showing the previous department's children.
        if (childDepartmentKey == null || firstChildDepartment.get(childDepartmentKey) == null
                || firstChildDepartment.get(childDepartmentKey).size() == 0) {
            // 兜底拉,如果当前界面没有内容则清空整个二级导航
            secondDepartmentName.clear();
            secondChildDepartment.clear();
            childDepartmentAdapter.notifyDataSetChanged();
        } else {
            secondDepartmentName.clear();
            secondChildDepartment.clear();
            for (HYQuestion.Department department : firstChildDepartment.get(childDepartmentKey)) {
                secondDepartmentName.add(department.getName());
                // Each second-level name points to its own children, which the expandable list
                // shows under that name.
                secondChildDepartment.put(department.getName(), department.getChildrenList());
            }
            childDepartmentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置竖分割线的可见性
     *
     * @param departments
     */
    private void setVerticalDividerVisibility(List<HYQuestion.Department> departments) {
        // departments must not be null, because size() is called without a check. An empty list
        // hides the divider.
        if (departments.size() == 0) {
            verticalDivider.setVisibility(View.GONE);
        } else {
            verticalDivider.setVisibility(View.VISIBLE);

        }
    }

    private class LoadDepartmentThread extends Thread {
        @Override
        public void run() {
            // Cleared first so that running the load again does not duplicate departments.
            parentDepartmentContainer.clear();
            Cursor cursor = sqlOperation.select(SQLOperateImpl.SELECT_BAIKE_ILLNESS_SQL, null);
            HYQuestion.Department department;
            byte[] departmentData;
            while ((cursor != null) && (cursor.moveToNext())) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the result has no
                // parent_department column.
                departmentData = cursor.getBlob(cursor.getColumnIndexOrThrow("parent_department"));
                try {
                    // Each row holds one serialized department. A row that fails to parse is
                    // logged and skipped, and the rest are still added.
                    department = HYQuestion.Department.parseFrom(departmentData);
                    parentDepartmentContainer.add(department);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // 这里直接转刷界面
            Message msg = new Message();
            msg.what = UPDATE;
            // updateHandler was created with the activity, so handleMessage runs on the main
            // thread, where the views may be changed.
            updateHandler.sendMessage(msg);
        }
    }

    private void loadIllnessFromDb() {
        LoadDepartmentThread thread = new LoadDepartmentThread();
        thread.start();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This listener is set on the action bar as a whole. The back and confirm ids are
            // matched here; any other id does nothing.
            switch (view.getId()) {
                case R.id.ib_back:
                    finish();
                    break;
                case R.id.bt_ab_confirm:
                    // 返回大厅
                    Intent intent = new Intent(mContext, HomePageActivity.class);
                    startActivity(intent);
                    // After finish(), control falls into the default case, which does nothing
                    // more.
                    finish();
                default:
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 从本地查询到数据时更新界面
                case UPDATE:
                    // Passes the container itself. refreshParentLayout copies its names and
                    // children into firstDepartmentName and firstChildDepartment.
                    refreshParentLayout(parentDepartmentContainer);
                    break;
            }
        }
    };
}
