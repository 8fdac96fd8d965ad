/*
 * Hosts the profile tabs in a ViewPager with a TabLayout, all built in onCreateView from
 * ProfileAdapter. The "tab" argument chooses the starting page. refresh can be triggered directly
 * or by the local broadcast receiver that lives from onAttach to onDetach. It runs
 * ProfileBackend.fetch through BackgroundWorker with this fragment as its callbacks. When the task
 * completes, each tab the adapter has registered and whose view still exists is updated.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import moo.locker.core.BackgroundWorker;

import torvito.adapter.ProfileAdapter;
import torvito.backend.ProfileBackend;
import torvito.core.Result;

import com.google.android.material.tabs.TabLayout;
import com.moo.joy.apollo.R;

/**
 * The profile screen: the tabs ProfileAdapter builds from the Config mode and the notice. The
 * "tab" argument (a deep-link key such as "play" or "invite") picks the tab shown first. A
 * "force_refresh" broadcast (webview.refreshProfile) fetches the profile again and refreshes it.
 */
public class ProfileFragment extends Fragment implements BackgroundWorker.Callbacks {

    /**
     * The only task id this fragment starts; the worker hands it back unchanged to
     * onBackgroundTaskCompleted.
     */
    private static final String TASK_PROFILE = "profile.task_profile";

    /**
     * Null until onCreateView runs; refresh returns early on null, so a broadcast that arrives
     * before the view is built is ignored.
     */
    private ProfileAdapter adapter;

    /**
     * Registered in onAttach and unregistered in onDetach; every "force_refresh" broadcast in that
     * span calls refresh.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public static ProfileFragment newInstance(Bundle bundle) {
        final ProfileFragment fragment = new ProfileFragment();
        // A null bundle becomes an empty one so getArguments has something to read. Unlike the web
        // tabs, the caller's bundle is kept as-is, not copied.
        fragment.setArguments(bundle == null ? new Bundle() : bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_tabs, container, false);
        ViewPager pager = rootView.findViewById(R.id.pager);
        TabLayout tabs = rootView.findViewById(R.id.tabs);

        adapter = new ProfileAdapter(getChildFragmentManager());
        // Tabs are filled before setAdapter so the pager and setupWithViewPager see the full
        // count.
        adapter.populateTabs(getContext());
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);
        // setupWithViewPager creates one tab per adapter page, so the custom views can only be set
        // after that call.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            adapter.setTabCustomView(tabs.getTabAt(i), getContext());
        }

        String tab = getArguments() != null ? getArguments().getString("tab") : null;
        // getTabIndex gives a negative index for a key with no tab in this mode; then the pager
        // stays on page 0.
        if (tab != null && adapter.getTabIndex(tab) >= 0) {
            pager.setCurrentItem(adapter.getTabIndex(tab));
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshReceiver, new IntentFilter("force_refresh"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Skips unregistering when no context is reachable at this point.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
        }
    }

    /** Fetches the profile again, then shows the new balance and reloads the pages of the tabs shown so far. */
    public void refresh() {
        if (adapter == null || getActivity() == null) {
            return;
        }
        new BackgroundWorker(getActivity()).executeNewTask(TASK_PROFILE, null, this);
    }

    @Override
    public Result executeTaskInBackground(String id, Bundle args) {
        // Runs as the worker's background step; its Result is passed to onBackgroundTaskCompleted
        // with TASK_PROFILE.
        return new ProfileBackend().fetch();
    }

    @Override
    public void onBackgroundTaskCompleted(String id, Result result) {
        // The view is gone after onDestroyView, so the tabs are left alone.
        if (getView() == null) {
            return;
        }
        // Only tabs the adapter has created and registered are touched; a tab never shown is not
        // here and simply builds fresh later.
        SparseArray<Fragment> fragments = adapter.getRegisteredFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.valueAt(i);
            // The Result is not read; showBalance takes the numbers from ProfileBackend's cached
            // profile.
            if (fragment instanceof ProfilePlayTabFragment && fragment.getView() != null) {
                ((ProfilePlayTabFragment) fragment).showBalance();
            }
            // A play tab is also an ExtendWebViewFragment through LinkWebViewFragment, so it gets
            // both the new balance and a page reload.
            if (fragment instanceof ExtendWebViewFragment && fragment.getView() != null) {
                ((ExtendWebViewFragment) fragment).reloadPage();
            }
        }
    }
}
