package com.ixledor.permission.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProviders;

import com.ixledor.permission.MainViewModel;

import f.j.c.h;
import f.m.c_2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base for fragments that share the activity's MainViewModel. Subclasses supply the layout,
 * one-time view setup and release of cached views.
 */
public abstract class BaseFragment extends Fragment {

    public d.a.g.a_2 compositeDisposable;

    public MainViewModel mainViewModel;

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public final void setMainViewModel(MainViewModel mainViewModel) {
        h.e(mainViewModel, "<set-?>");
        this.mainViewModel = mainViewModel;
    }

    public final MainViewModel getMainViewModel() {
        MainViewModel mainViewModel = this.mainViewModel;
        if (mainViewModel != null)
            return mainViewModel;
        // Reached only if onAttach found no activity, or ran before this call.
        h.q("mainViewModel");
        return null;
    }

    private boolean viewCreated;
    private View rootView;

    public abstract int getLayoutId();

    public abstract void initView(View view);

    public abstract void releaseViews();

    @Override
    public void onAttach(Context context) {
        h.e(context, "context");
        super.onAttach(context);
        FragmentActivity activity = k();
        if (activity != null) {
            // Scoping to the activity rather than the fragment makes every fragment of one
            // activity get the same instance.
            ViewModel findViewModel = ViewModelProviders.of(activity).get(MainViewModel.class);
            h.d(findViewModel, "of(it).get(MainViewModel::class.java)");
            setMainViewModel((MainViewModel) findViewModel);
        }
    }

    @Override
    public void i0(Bundle bundle) {
        super.i0(bundle);
        o1(true);
        // getCompositeDisposable fails until this has run.
        setCompositeDisposable(new d.a.g.a_2());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        h.e(inflater, "inflater");
        // The root view is inflated once and reused
        if (rootView == null)
            rootView = inflater.inflate(getLayoutId(), parent, false);
        // The same root is returned on later calls, so the view keeps its state. It is inflated
        // without attaching; the fragment's container adds it.
        return rootView;
    }

    @Override
    public void D0() {
        super.D0();
        String message = L();
        if (message != null) {
            // Both values use the same c_2.c check against "ROOT", so granted and loading are
            // always set to opposite values.
            getMainViewModel().getGrantedState().j(c_2.c(message, "ROOT", false, 2, (Object) null));
            getMainViewModel().getLoadingState().j(!c_2.c(message, "ROOT", false, 2, (Object) null));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        h.e(view, "view");
        super.onViewCreated(view, bundle);
        // initView runs once, because the root view is reused. Running it again would add the tabs
        // and listeners a second time.
        if (!viewCreated) {
            initView(view);
        }
        viewCreated = true;
    }

    @Override
    public void G0() {
        super.G0();
        getCompositeDisposable().e();
    }

    @Override
    public void p0() {
        super.p0();
        releaseViews();
    }

    public final d.a.g.a_2 getCompositeDisposable() {
        d.a.g.a_2 disposable = this.compositeDisposable;
        if (disposable != null)
            return disposable;
        h.q("compositeDisposable");
        return null;
    }

    public final void setCompositeDisposable(d.a.g.a_2 compositeDisposable) {
        h.e(compositeDisposable, "<set-?>");
        this.compositeDisposable = compositeDisposable;
    }
}
