/*
 * Base for the app's fragments. On attach it binds each fragment to the activity-scoped
 * MainViewModel, and on create it gives the fragment a CompositeDisposable that is cleared on
 * every stop. It inflates one root view from getLayoutId and returns that same view each time the
 * view is recreated. Subclasses set up views in onViewCreated(View), which runs once per fragment
 * object, and drop view references in releaseViews, which is called from onDestroyView. On resume
 * the fragment tag decides whether the bottom navigation or the back button is shown.
 */
package com.ixledor.permission.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.ixledor.permission.MainViewModel;

import io.reactivex.disposables.CompositeDisposable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseFragment extends Fragment {

    public CompositeDisposable compositeDisposable;

    public MainViewModel mainViewModel;

    /**
     * Subclasses fill this by view id and empty it in releaseViews.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public final void setMainViewModel(MainViewModel mainViewModel) {
        Intrinsics.checkNotNullParameter(mainViewModel, "<set-?>");
        this.mainViewModel = mainViewModel;
    }

    /**
     * Read before onAttach sets the field, or after onAttach found no activity, this throws
     * UninitializedPropertyAccessException; the return null after it is never reached.
     */
    public final MainViewModel getMainViewModel() {
        MainViewModel mainViewModel = this.mainViewModel;
        if (mainViewModel != null)
            return mainViewModel;
        Intrinsics.throwUninitializedPropertyAccessException("mainViewModel");
        return null;
    }

    private boolean viewCreated;
    private View rootView;

    public abstract int getLayoutId();

    public abstract void onViewCreated(View view);

    public void releaseViews() {
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // getActivity can return null here; the view model then stays unset and the next
        // getMainViewModel call throws.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Scoping to the activity rather than the fragment makes all of that activity's
            // fragments share one MainViewModel.
            MainViewModel viewModel = ViewModelProviders.of(activity).get(MainViewModel.class);
            Intrinsics.checkNotNullExpressionValue(viewModel, "of(it).get(MainViewModel::class.java)");
            setMainViewModel(viewModel);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // One per fragment object; clear in onStop disposes the current subscriptions but leaves
        // the container usable, so work added after a later start still runs.
        setCompositeDisposable(new CompositeDisposable());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The root view is inflated once and reused
        if (rootView == null)
            rootView = inflater.inflate(getLayoutId(), parent, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment without a tag skips both updates and leaves the previous flag values in
        // place.
        String tag = getTag();
        if (tag != null) {
            // Both values use the same StringsKt.contains check against "ROOT", so the bottom
            // navigation and the back button are always set to opposite values.
            getMainViewModel().getShowNavigationBottomEvent().setValue(StringsKt.contains(tag, "ROOT", false));
            getMainViewModel().getShowBackButtonEvent().setValue(!StringsKt.contains(tag, "ROOT", false));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);
        // onViewCreated(view) runs once, because the root view is reused. Running it again would add
        // the tabs and listeners a second time.
        if (!viewCreated) {
            onViewCreated(view);
        }
        viewCreated = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disposes pending work such as AllAppsFragment's app query, so no result is delivered
        // while the fragment is stopped.
        getCompositeDisposable().clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the superclass has torn down the view; the root view object itself is kept
        // for reuse.
        releaseViews();
    }

    public final CompositeDisposable getCompositeDisposable() {
        CompositeDisposable disposable = this.compositeDisposable;
        if (disposable != null)
            return disposable;
        Intrinsics.throwUninitializedPropertyAccessException("compositeDisposable");
        return null;
    }

    public final void setCompositeDisposable(CompositeDisposable compositeDisposable) {
        Intrinsics.checkNotNullParameter(compositeDisposable, "<set-?>");
        this.compositeDisposable = compositeDisposable;
    }
}
