/*
 * Fragment base for this package that inflates its layout once and keeps it, so setup is not
 * repeated when the view is recreated. Subclasses give the layout id and fill in the basic,
 * listener and data hooks. onCreateView calls these in that order, right after the first
 * inflation.
 */
package cn.welrolix.alirecord;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {

    protected View mRootView = null;
    protected Activity mActivity;

    protected abstract void initBasic(Bundle savedInstanceState);

    protected abstract void initListener();

    protected abstract void initData();

    protected abstract int rootViewId();

    /**
     * Looks only inside this fragment's own root, and gives null before that root has been
     * inflated.
     */
    protected View findViewById(int viewId) {
        return mRootView != null ? mRootView.findViewById(viewId) : null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On later calls the stored view is returned as is and no hook runs again. The container
        // is dereferenced, so it must not be null.
        if (mRootView == null) {
            mRootView = LayoutInflater.from(container.getContext()).inflate(rootViewId(), container, false);

            initBasic(savedInstanceState);
            initListener();
            initData();
        }
        return mRootView;
    }
}
