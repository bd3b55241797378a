/*
 * Fragment base that inflates its layout and creates its presenter once per instance, and reuses
 * both when the view is recreated. initView runs on the first onViewCreated only. initData runs
 * once, either right after initView or, when isLazyLoad is true, at the first onResume. The
 * mViewInited and mDataLoaded flags enforce those single runs, and onDestroy detaches the
 * presenter.
 */
package com.garvabex.parents.pattern;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * MVP Fragment基类: 布局每个实例只创建一次并复用
 */
public abstract class BaseMvpFragment<P extends IBasePresenter> extends Fragment {
    protected P mPresenter;
    private View mRootView;
    private boolean mViewInited;
    private boolean mDataLoaded;

    public abstract int getLayoutId();

    public abstract void initView(View layout, Bundle savedInstanceState);

    public abstract void initData();

    public abstract P createPresenter();

    public abstract void onNetError(int netType, String erMsg, int errCode, String response);

    /**
     * 为true时等页面第一次可见(onResume)再加载数据
     */
    public boolean isLazyLoad() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a repeat call the cached root is first removed from its old parent, because a View
        // that already has a parent cannot be added to the new container.
        if (mRootView == null) {
            mPresenter = createPresenter();
            mPresenter.attachView(this);
            mRootView = inflater.inflate(getLayoutId(), container, false);
        } else if (mRootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A reused root reaches onViewCreated again; this flag keeps initView from running on it
        // twice.
        if (mViewInited) {
            return;
        }
        mViewInited = true;
        initView(view, savedInstanceState);
        if (!isLazyLoad()) {
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: with isLazyLoad true, the first onResume after the view exists calls initData,
        // and later resumes stop at mDataLoaded.
        if (isLazyLoad() && mViewInited) {
            loadData();
        }
    }

    private void loadData() {
        if (mDataLoaded) {
            return;
        }
        mDataLoaded = true;
        initData();
    }

    @Override
    public void onDestroy() {
        // mPresenter is null only if onCreateView never ran.
        if (mPresenter != null) {
            mPresenter.detachView();
        }
        super.onDestroy();
    }
}
