/*
 * Holds the UI events that an activity and its fragments share; BaseFragment gets it through
 * ViewModelProviders keyed to the activity, so every fragment of that activity works with the same
 * instance. Each field is written by one side and observed by another through its getter. All but
 * two are SingleLiveEvent objects; the app list and the permission groups are plain
 * MutableLiveData, which keep their last value and hand it to an observer that attaches later. In
 * the code here, fragments set the title and the bottom-navigation and back-button flags and post
 * fragment requests, and AllAppsFragment observes the app list.
 */
package com.ixledor.permission;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.ixledor.permission.model.AppBundle;
import com.ixledor.permission.model.AppDataModel;
import com.ixledor.permission.model.AppModel;
import com.ixledor.permission.util.SingleLiveEvent;

import java.util.ArrayList;

public final class MainViewModel extends AndroidViewModel {

    private final Application application;

    private final SingleLiveEvent<Boolean> showBackButtonEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Void> resetEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Boolean> showNavigationBottomEvent = new SingleLiveEvent<>();

    /**
     * Carries a fragment tag and a Bundle; AllAppsFragment posts the app-detail tag with the
     * package name under the key package.
     */
    private final SingleLiveEvent<AppBundle> showFragmentEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<String> toastEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Void> finishEvent = new SingleLiveEvent<>();

    /**
     * AllAppsFragment.onResume sets this to the app name string.
     */
    private final SingleLiveEvent<String> titleEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Void> backEvent = new SingleLiveEvent<Void>();

    private final SingleLiveEvent<String> pathEvent = new SingleLiveEvent<String>();

    private final SingleLiveEvent<Void> scrollTopEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Boolean> searchState = new SingleLiveEvent<>();

    private final SingleLiveEvent<Void> restartEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Void> askPermisisonEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Void> upgradeEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Void> reviewEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Void> showInAdsEvent = new SingleLiveEvent<>();

    public final SingleLiveEvent<Void> getRestartEvent() {
        return restartEvent;
    }

    public final SingleLiveEvent<Void> getAskPermisisonEvent() {
        return askPermisisonEvent;
    }

    public final SingleLiveEvent<Void> getUpgradeEvent() {
        return upgradeEvent;
    }

    public final SingleLiveEvent<Void> getReviewEvent() {
        return reviewEvent;
    }

    public final SingleLiveEvent<Void> getShowInAdsEvent() {
        return showInAdsEvent;
    }

    public final SingleLiveEvent<Void> getCloseEvent() {
        return closeEvent;
    }

    /**
     * Declaring a field after its getter is harmless: all field initialisers run during
     * construction, before any getter can be called.
     */
    private final SingleLiveEvent<Void> closeEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Void> dismissEvent = new SingleLiveEvent<Void>();

    public final SingleLiveEvent<Void> getRecreateEvent() {
        return recreateEvent;
    }

    private final SingleLiveEvent<Void> recreateEvent = new SingleLiveEvent<>();

    public final SingleLiveEvent<String> getPackageEvent() {
        return packageEvent;
    }

    private final SingleLiveEvent<String> packageEvent = new SingleLiveEvent<>();

    private final SingleLiveEvent<Void> refreshEvent = new SingleLiveEvent<Void>();

    /**
     * A MutableLiveData, not an event, so an AllAppsFragment that starts observing after the value
     * was set still receives it; the fragment reads its app list and its target package name.
     */
    public final MutableLiveData<AppDataModel> getGetListAppsEvent() {
        return appsLiveData;
    }

    private final MutableLiveData<AppDataModel> appsLiveData = new MutableLiveData<>();

    public final SingleLiveEvent<Void> getFinishEvent() {
        return finishEvent;
    }

    public final SingleLiveEvent<Void> getScrollTopEvent() {
        return scrollTopEvent;
    }

    /**
     * Same MutableLiveData kind as the app list, holding a list of lists of AppModel.
     */
    public final MutableLiveData<ArrayList<ArrayList<AppModel>>> getGetListPermissionsEvent() {
        return groupsLiveData;
    }

    private final MutableLiveData<ArrayList<ArrayList<AppModel>>> groupsLiveData = new MutableLiveData<>();

    public final SingleLiveEvent<String> getShowTitleEvent() {
        return titleEvent;
    }

    /**
     * BaseFragment.onResume always sets this to the opposite of showNavigationBottomEvent, using the
     * same check on one string.
     */
    public final SingleLiveEvent<Boolean> getShowBackButtonEvent() {
        return showBackButtonEvent;
    }

    public final SingleLiveEvent<AppBundle> getShowFragmentEvent() {
        return showFragmentEvent;
    }

    public final SingleLiveEvent<Void> getDismissEvent() {
        return dismissEvent;
    }

    public final SingleLiveEvent<Void> getRefreshEvent() {
        return refreshEvent;
    }

    /**
     * BaseFragment.onResume sets this to true when the fragment tag contains ROOT.
     */
    public final SingleLiveEvent<Boolean> getShowNavigationBottomEvent() {
        return showNavigationBottomEvent;
    }

    /**
     * MainActivity and SettingsFragment post a message here; MainActivity shows it as a toast.
     */
    public final SingleLiveEvent<String> getShowToastEvent() {
        return toastEvent;
    }


    /**
     * The Application is passed to AndroidViewModel and also kept in this class's own field.
     */
    public MainViewModel(Application application) {
        super(application);
        this.application = application;
    }
}
