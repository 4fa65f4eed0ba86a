package com.valbenia.ibst1.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the pager's pages. The view is built with initView, initData and setListener; loadData
 * runs once the view exists and the page is visible to the user, again only when forced.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;
    private boolean isViewInitiated;
    private boolean isDataInitiated;

    protected abstract int getLayoutID();

    protected abstract void initView(View view);

    protected abstract void initData();

    protected abstract void setListener();

    protected abstract void loadData();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutID(), container, false);
        initView(rootView);
        initData();
        setListener();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is set here, after onCreateView, so loadData never runs before the views from
        // initView exist.
        isViewInitiated = true;
        prepareFetchData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting both flags makes the next created view load its data again.
        isViewInitiated = false;
        isDataInitiated = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // May be called before the view exists; the isViewInitiated check then leaves loading to
        // onViewCreated.
        prepareFetchData();
    }

    public boolean prepareFetchData() {
        return prepareFetchData(false);
    }

    /**
     * Loads data when the view exists and the page is visible, the first time or when forced.
     */
    public boolean prepareFetchData(boolean forceUpdate) {
        if (isViewInitiated && getUserVisibleHint() && (!isDataInitiated || forceUpdate)) {
            loadData();
            isDataInitiated = true;
            return true;
        }
        return false;
    }

    public void startActivity(Class<?> clz) {
        startActivity(new Intent(getActivity(), clz));
    }

    public void startActivity(Class<?> clz, Bundle bundle) {
        Intent intent = new Intent(getActivity(), clz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }
}
