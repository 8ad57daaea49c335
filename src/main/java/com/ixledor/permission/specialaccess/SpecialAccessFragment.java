/*
 * Shows a fixed list of special-access permissions. The names come from the protected_permissions
 * string array, and each is paired by position with one of six icon resources. Tapping a row asks
 * PermissionLabels to open the page for that position. AppAdapter binds the rows through
 * RowViewHolder, which keeps its icon and name views. The fragment sets up the list, fires the
 * screen init event, and loads a banner ad unless the app is ad-free, with view lookups kept in
 * viewCache7.
 */
package com.ixledor.permission.specialaccess;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixledor.permission.R;
import com.ixledor.permission.ViewIds;
import com.ixledor.permission.base.BaseFragment;
import com.ixledor.permission.util.AppUtils;
import com.ixledor.permission.util.PermissionLabels;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SpecialAccessFragment extends BaseFragment {
    public Map<Integer, View> viewCache7 = new LinkedHashMap<>();

    public static final class AppAdapter extends RecyclerView.Adapter<SpecialAccessFragment.AppAdapter.RowViewHolder> {

        @NotNull
        private final ArrayList<String> permissionNames;
        @NotNull
        private final ArrayList<Integer> iconResIds;
        /**
         * Null until onCreateViewHolder first runs, which sets it from the parent's context.
         */
        public Context mContext;

        public AppAdapter(@NotNull ArrayList<String> list) {
            super();
            Intrinsics.checkNotNullParameter(list, "list");
            this.permissionNames = list;
            // Icons matched to the entries by position
            this.iconResIds = CollectionsKt.arrayListOf(new Integer[]{2131230865, 2131230866, 2131230860, 2131230882, 2131230853, 2131230891});
        }

        private static void onItemClick(SpecialAccessFragment.AppAdapter this$0, int position, View view) {
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            // The row position goes straight to openPermissionPage, so the order of the string
            // array decides which page each row opens.
            PermissionLabels.instance.openPermissionPage(this$0.getContext(), position);
        }

        @NotNull
        @Override
        public SpecialAccessFragment.AppAdapter.RowViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int i) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            Context parentContext = parent.getContext();
            Intrinsics.checkNotNullExpressionValue(parentContext, "parent.context");
            // Set on every holder creation, so getContext() works for click handling once any row
            // exists.
            this.setContext(parentContext);
            View view = LayoutInflater.from(this.getContext()).inflate(R.layout.row_special_access, parent, false);
            Intrinsics.checkNotNullExpressionValue(view, "itemView");
            return new SpecialAccessFragment.AppAdapter.RowViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NotNull SpecialAccessFragment.AppAdapter.RowViewHolder holder, int position) {
            Intrinsics.checkNotNullParameter(holder, "holder");
            // The listener captures the position at bind time. The list never changes after setup,
            // so that position stays correct for the holder's current row.
            holder.itemView.setOnClickListener(v -> onItemClick(this, position, v));

            holder.getNameView().setText(this.permissionNames.get(position));
            ImageView iconView = holder.getIconView();
            // Icons are matched by index, so the name array must have no more entries than the six
            // icons; otherwise this get throws IndexOutOfBoundsException.
            Integer iconResId = this.iconResIds.get(position);
            Intrinsics.checkNotNullExpressionValue(iconResId, "listImages[position]");
            int resId = (Integer) iconResId;
            iconView.setImageResource(resId);
        }

        @Override
        public int getItemCount() {
            return this.permissionNames.size();
        }

        /**
         * Throws UninitializedPropertyAccessException if read before any view holder has been
         * created, since mContext is set only there.
         */
        @NotNull
        public final Context getContext() {
            Context context = this.mContext;
            if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mContext");
            }

            return context;
        }

        public final void setContext(@NotNull Context context) {
            Intrinsics.checkNotNullParameter(context, "<set-?>");
            this.mContext = context;
        }

        public final class RowViewHolder extends RecyclerView.ViewHolder {

            @NotNull
            private ImageView iconView;
            @NotNull
            private TextView nameView;

            public RowViewHolder(@NotNull View view) {
                super(view);
                Intrinsics.checkNotNullParameter(AppAdapter.this, "this$0");
                Intrinsics.checkNotNullParameter(view, "view");

                // Both child views are looked up once per holder. A row layout without either id
                // fails here, at holder creation, instead of later while binding.
                View found = view.findViewById(R.id.app_ic);
                Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.app_ic)");
                this.iconView = (ImageView) found;
                found = view.findViewById(R.id.app_name);
                Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.app_name)");
                this.nameView = (TextView) found;
            }

            @NotNull
            public final ImageView getIconView() {
                return iconView;
            }

            @NotNull
            public final TextView getNameView() {
                return nameView;
            }
        }
    }


    /**
     * The list's contents never change after setup, which is why the RecyclerView is told it has a
     * fixed size and may skip re-measuring on adapter updates.
     */
    @Override
    public void initView(View rootView) {
        ((RecyclerView) findCachedView(ViewIds.recyclerView))
                .setLayoutManager(new LinearLayoutManager(getContext()));

        ((RecyclerView) findCachedView(ViewIds.recyclerView))
                .setHasFixedSize(true);

        String[] myArray = getResources().getStringArray(R.array.protected_permissions);
        // The resource array is copied into a mutable ArrayList because that is the type
        // AppAdapter takes; the adapter stores it without copying again.
        List<String> items = CollectionsKt.listOf(Arrays.copyOf(myArray, myArray.length));
        ArrayList<String> arrayList = new ArrayList<>(items);

        ((RecyclerView) findCachedView(ViewIds.recyclerView)).setAdapter(new AppAdapter(arrayList));

        getMainViewModel().getScreenInitEvent().call();

        // The ad is loaded, and the banner shown, only when the app is not ad-free.
        if (!AppUtils.instance.isAdFree()) {
            AdRequest adRequest = (new AdRequest.Builder()).build();
            ((AdView) findCachedView(ViewIds.adView)).loadAd(adRequest);
            ((AdView) findCachedView(ViewIds.adView))
                    .setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the cached view, or else searches getView() and caches only a hit. It gives null
     * when there is no root view or no view with that id.
     */
    public View findCachedView(int id) {
        Map<Integer, View> cache = this.viewCache7;
        View view = (View) cache.get(id);
        if (view == null) {
            View rootView = this.getView();
            if (rootView != null) {
                View foundView = rootView.findViewById(id);
                if (foundView != null) {
                    cache.put(id, foundView);
                    view = foundView;
                } else {
                    view = null;
                }
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache keeps views of the destroyed hierarchy from being reused after the
        // view is recreated.
        releaseViews();
    }

    @Override
    public void releaseViews() {
        viewCache7.clear();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_special_access;
    }
}
