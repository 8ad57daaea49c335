/*
 * Robolectric tests cover the rating dialog that depends on the launch count, the upgrade dialog's
 * purchases, the billing check that decides premium and the banner ad, and the Application's
 * start. Store subclasses BillingProcessor so that a test decides which products are owned and can
 * see the purchase calls, the activity results and release. launchWith puts a Store into
 * MainActivity's private bp field after create and before start, so every later lifecycle step
 * uses it. Tests share state through AppUtil preferences (COUNT_OPEN, ASK_REVIEW) and the global
 * premium flag, which unpaid() resets after each test.
 */
package com.ixledor.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.ixledor.permission.base.BaseApp;
import com.ixledor.permission.util.AppUtil;
import com.ixledor.preference.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rating dialog, the upgrade and the billing check, the ads and the Application start. */
@RunWith(RobolectricTestRunner.class)
public class RatingAndBillingTest {

    /**
     * Robolectric's application, used for preferences, string resources and the shadow that checks
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The store's answer, set by the tests alone: it owns the given products and records purchases. */
    static class Store extends BillingProcessor {
        /**
         * Fixed when the Store is built, and isPurchased answers from this list alone.
         */
        final List<String> owned;
        /**
         * Holds each product id passed to purchase, in call order.
         */
        final List<String> bought = new ArrayList<>();
        /**
         * Holds each request code passed to handleActivityResult before the base class handles it.
         */
        final List<Integer> results = new ArrayList<>();
        /**
         * Set by release, so a test can tell whether the activity's teardown released billing.
         */
        boolean released;

        Store(Activity activity, String... owned) {
            super(activity, "test", null);
            this.owned = Arrays.asList(owned);
        }

        @Override
        public boolean isPurchased(String productId) {
            return owned.contains(productId);
        }

        @Override
        public boolean purchase(Activity activity, String productId) {
            bought.add(productId);
            // Records the id and returns false without starting any purchase screen.
            return false;
        }

        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode);
            // Records the request code first, so it is kept whatever the base class then does with
            // it.
            return super.handleActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void release() {
            released = true;
            super.release();
        }
    }

    /** Starts MainActivity with the given store in place of the real billing answer. */
    static ActivityController<MainActivity> launchWith(Store store) throws Exception {
        // Only create() runs before the swap. Start and resume then run with the test's store, and
        // a null store becomes a Store that owns nothing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Field billing = MainActivity.class.getDeclaredField("bp");
        billing.setAccessible(true);
        billing.set(controller.get(), store == null ? new Store(controller.get()) : store);
        controller.start().resume().visible();
        // The launch returns only once the view model has posted its list of apps.
        Device.idleUntil(() -> controller.get().getMainViewModel().getGetListAppsEvent().getValue() != null);
        return controller;
    }

    @Before
    public void device() throws Exception {
        Device.install("group");
        Device.install("app");
    }

    @After
    public void unpaid() {
        // The premium flag lives in AppUtil outside any activity, so without this reset a test
        // that makes the app premium would affect the tests after it.
        AppUtil.INSTANCE.setPremium(false);
    }

    static Dialog rating() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts as the rating dialog only if it has the rating bar.
        assertNotNull(dialog.findViewById(R.id.dialog_rating_rating_bar));
        return dialog;
    }

    @Test
    public void theRatingDialogOpensAtLaunchWhenTheCountReadIsFour() {
        // With 4 stored, the launch shows the dialog and stores 5.
        AppUtil.INSTANCE.setInt(app, "COUNT_OPEN", 4);
        Device.launch(new Intent());
        assertTrue(rating().isShowing());
        assertEquals(5, AppUtil.INSTANCE.getInt(app, "COUNT_OPEN", 0));
    }

    @Test
    public void theLaunchCountCyclesAndTheDialogStaysAwayOnceTurnedOff() {
        // With 6 stored, the launch stores 0. With 3 stored, the launch shows no dialog.
        AppUtil.INSTANCE.setInt(app, "COUNT_OPEN", 6);
        Device.launch(new Intent());
        assertEquals(0, AppUtil.INSTANCE.getInt(app, "COUNT_OPEN", -1));
        AppUtil.INSTANCE.setInt(app, "COUNT_OPEN", 3);
        Device.launch(new Intent());
        assertNull(ShadowDialog.getLatestDialog());

        AppUtil.INSTANCE.setInt(app, "COUNT_OPEN", 4);
        // With ASK_REVIEW false, a count of 4 no longer brings the dialog.
        AppUtil.INSTANCE.setBoolean(app, "ASK_REVIEW", false);
        Device.launch(new Intent());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void fiveStarsOpenTheStorePageAndStopAsking() {
        AppUtil.INSTANCE.setInt(app, "COUNT_OPEN", 4);
        MainActivity activity = Device.launch(new Intent()).get();
        Dialog dialog = rating();

        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(5);

        // Setting five stars opens the store page for this package, stops later asking and closes
        // the dialog.
        assertEquals("market://details?id=com.ixledor.permission", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(AppUtil.INSTANCE.getBoolean(app, "ASK_REVIEW", true));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aMissingStoreIsIgnored() {
        AppUtil.INSTANCE.setInt(app, "COUNT_OPEN", 4);
        Device.launch(new Intent());
        // checkActivities(true) makes starting an intent that no activity handles throw. The store
        // page cannot open, yet asking still stops and the dialog still closes.
        shadowOf(app).checkActivities(true);
        Dialog dialog = rating();

        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(5);

        assertFalse(AppUtil.INSTANCE.getBoolean(app, "ASK_REVIEW", true));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fewerStarsShowTheFeedbackFormWhoseSubmitWantsText() {
        AppUtil.INSTANCE.setInt(app, "COUNT_OPEN", 4);
        Device.launch(new Intent());
        Dialog dialog = rating();
        EditText feedback = dialog.findViewById(R.id.dialog_rating_feedback);

        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(3);
        // Three stars hide the bar, show the feedback field and its buttons, and leave ASK_REVIEW
        // true.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_rating_rating_bar).getVisibility());
        assertEquals(View.VISIBLE, feedback.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_rating_feedback_buttons).getVisibility());
        assertTrue(AppUtil.INSTANCE.getBoolean(app, "ASK_REVIEW", true));

        // Text of only spaces counts as empty. Submit then animates the field and keeps the dialog
        // open.
        feedback.setText("   ");
        dialog.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        assertNotNull(feedback.getAnimation());
        assertTrue(dialog.isShowing());

        feedback.setText("More groups, please");
        // Real text shows the thank-you toast and closes the dialog.
        dialog.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        assertEquals(app.getString(R.string.thank_you_very_much), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theOtherButtonsCloseTheRatingDialog() {
        AppUtil.INSTANCE.setInt(app, "COUNT_OPEN", 4);
        Device.launch(new Intent());
        Dialog dialog = rating();
        // The positive button closes the dialog, and so does the feedback form's cancel button
        // after one star.
        dialog.findViewById(R.id.dialog_rating_button_positive).performClick();
        assertFalse(dialog.isShowing());

        AppUtil.INSTANCE.setInt(app, "COUNT_OPEN", 4);
        Device.launch(new Intent());
        dialog = rating();
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(1);
        dialog.findViewById(R.id.dialog_rating_button_feedback_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Opens the upgrade dialog from Settings, taps a row (or none) and presses OK. */
    static void upgrade(MainActivity activity, int row, int check) {
        View settings = SettingsTest.tab(activity, R.id.menu_settings, "SETTINGS_TAG_ROOT");
        SettingsTest.tap(settings, R.id.upgradeCon);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The premium option starts out checked each time the dialog opens.
        assertTrue(((RadioButton) dialog.findViewById(R.id.buy_premium_check)).isChecked());
        // A row of 0 keeps that default. Any other row is clicked and must move the check to the
        // given radio button.
        if (row != 0) {
            dialog.findViewById(row).performClick();
            assertFalse(((RadioButton) dialog.findViewById(R.id.buy_premium_check)).isChecked());
            assertTrue(((RadioButton) dialog.findViewById(check)).isChecked());
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idleUntil(() -> true);
    }

    @Test
    public void upgradeBuysTheCheckedProductAndTheAppStaysUnpaid() throws Exception {
        // The test's store is read back from the bp field to inspect what it recorded.
        MainActivity activity = launchWith(null).get();
        Field billing = MainActivity.class.getDeclaredField("bp");
        billing.setAccessible(true);
        Store store = (Store) billing.get(activity);
        upgrade(activity, 0, 0);
        upgrade(activity, R.id.buy_a_coffee, R.id.buy_a_coffee_check);
        upgrade(activity, R.id.support_team, R.id.support_team_check);
        // Three presses of OK buy, in order, the default product and then the .1 and .2 products.
        // The Store never reports a purchase, so the app stays unpaid.
        assertEquals(Arrays.asList("com.ixledor.permission", "com.ixledor.permission.1", "com.ixledor.permission.2"), store.bought);
        // The store's purchase screen answers with the library's request code.
        shadowOf(activity).callOnActivityResult(32459, Activity.RESULT_OK, new Intent());
        // The single result reaches the store with its request code.
        assertEquals(Arrays.asList(32459), store.results);

        // The real library, with no store here: nothing is bought.
        billing.set(activity, BillingProcessor.newBillingProcessor(activity, "YOUR_LICENSE_KEY", activity));
        upgrade(activity, 0, 0);
        // With nothing owned through the real processor, premium stays false.
        assertFalse(AppUtil.INSTANCE.isPremium());
    }

    @Test
    public void unpaidByDefaultTheBillingCheckRequestsAdsAndTheBanner() throws Exception {
        // Premium is set to true before a launch with the real billing processor. The billing
        // check clears it, and the banner is shown with a height of 0.
        AppUtil.INSTANCE.setPremium(true);
        MainActivity activity = Device.launch(new Intent()).get();

        assertFalse(AppUtil.INSTANCE.isPremium());
        View banner = activity.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getHeight());
    }

    @Test
    public void owningAnyProductMakesTheAppPremiumWithNoBannerAndBillingIsReleased() throws Exception {
        // The store owns only the .1 product, and that alone makes the app premium and hides the
        // banner.
        Store store = new Store(Robolectric.buildActivity(Activity.class).get(), "com.ixledor.permission.1");
        ActivityController<MainActivity> controller = launchWith(store);

        assertTrue(AppUtil.INSTANCE.isPremium());
        assertEquals(View.GONE, controller.get().findViewById(R.id.adView).getVisibility());
        // Destroying the activity releases the store.
        controller.pause().stop().destroy();
        assertTrue(store.released);
    }

    @Test
    public void theApplicationReadiesPreferencesAndAsksForAnAppOpenAdInTheForeground() {
        assertTrue(app instanceof BaseApp);
        // The Application is BaseApp, and the preferences singleton is ready before any activity
        // starts.
        assertNotNull(AppPreferences.Companion.getInstance().getPreferences());

        Device.launch(new Intent());
        // Robolectric does not run the process lifecycle: the app comes to the foreground here.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // ON_STOP then ON_START makes the process lifecycle report a fresh move to the foreground.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);

        // The AppOpenManager log shows that an app-open ad load was tried and failed, and no
        // dialog was shown.
        assertTrue(ShadowLog.getLogsForTag("AppOpenManager").stream()
                .anyMatch(log -> log.msg.startsWith("onAdFailedToLoad: ")));
        assertSame(null, ShadowDialog.getLatestDialog());
    }
}
