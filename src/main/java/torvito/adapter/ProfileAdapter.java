/*
 * Supplies the pages and titles for the profile screen's tab pager, built from the current notice
 * response and the mode flags in Config. populateTabs puts each page into fragments and its title
 * into tabTitles at the same index, keeping the two lists parallel. getCount, getItem and
 * getPageTitle read those lists by position, and getTabIndex turns a key such as "shop" into a
 * position by matching titles. Every fragment the pager instantiates is also recorded by position
 * in registeredFragments.
 */
package torvito.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.Config;
import torvito.fragment.LuckyDrawTabFragment;
import torvito.fragment.ProfileCommunityTabFragment;
import torvito.fragment.ProfileDrawHistoryTabFragment;
import torvito.fragment.ProfileHistoryTabFragment;
import torvito.fragment.ProfileInviteTabFragment;
import torvito.fragment.ProfileOfferTabFragment;
import torvito.fragment.ProfilePlayTabFragment;
import torvito.fragment.ProfileRedeemTabFragment;
import torvito.fragment.ProfileShopTabFragment;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.google.android.material.tabs.TabLayout;
import com.moo.joy.apollo.R;

import java.util.ArrayList;
import java.util.List;

// Tabs of the profile screen
public class ProfileAdapter extends FragmentStatePagerAdapter {

    /**
     * Must stay the same length as tabTitles, with the title at each index naming the page at that
     * index.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> tabTitles = new ArrayList<>();
    /**
     * Filled by instantiateItem; this class only puts or replaces entries, never removes them.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public ProfileAdapter(FragmentManager fm) {
        super(fm);
        fragments.clear();
        tabTitles.clear();
    }

    /**
     * Tabs are added to whatever is already listed, so clearFragments must run before a rebuild or
     * every tab appears twice. If there is no notice response it returns before
     * notifyDataSetChanged, and the tabs stay as they were.
     */
    public void populateTabs(Context context) {
        NoticeResponse noticeResponse = NoticeBackend.getNotice();
        if (noticeResponse == null) return;

        // Only the first true flag, checked in the order lucky draw, play, shop, offer, picks the
        // leading tabs.
        if (Config.luckyDrawMode) {
            if (noticeResponse.is_police) {
                fragments.add(0, ProfileRedeemTabFragment.newInstance(null));
                tabTitles.add(0, ResourcesUtil.getString(R.string.redeem_tab_title));
            }else{
                // Add winners & history tab
                Bundle bundle = new Bundle();

                tabTitles.add(ResourcesUtil.getString(R.string.winners));
                bundle.putInt("lucky_draw_tab_type", 2);
                fragments.add(LuckyDrawTabFragment.newInstance(bundle));

                tabTitles.add(ResourcesUtil.getString(R.string.history));
                bundle = new Bundle();
                bundle.putInt("lucky_draw_tab_type", 1);
                fragments.add(LuckyDrawTabFragment.newInstance(bundle));
            }

            // Example: non-police gives winners, history, then draws inserted at 0, so draws,
            // winners, history; police gives redeem, then draws at 1.
            int index = noticeResponse.is_police? 1 : 0;

            // Add draw tab
            tabTitles.add(index, ResourcesUtil.getString(R.string.draws));
            Bundle bundle = new Bundle();
            bundle.putInt("lucky_draw_tab_type", 0);
            fragments.add(index, LuckyDrawTabFragment.newInstance(bundle));

        } else if (Config.playMode) {
            if(!noticeResponse.is_police) {
                tabTitles.add(0, ResourcesUtil.getString(R.string.redeem_tab_title));
                fragments.add(0, ProfileRedeemTabFragment.newInstance(null));
            }

            // Example: non-police gives redeem at 0 and play at 1; police has no redeem tab, so
            // play goes to 0.
            int index = noticeResponse.is_police? 0 : 1;
            tabTitles.add(index, ResourcesUtil.getString(R.string.play_tab_title));
            fragments.add(index, ProfilePlayTabFragment.newInstance(new Bundle()));

        } else if (Config.shopMode) {
            // Shop mode always gives redeem, shop, plus a draw history tab for non-police
            // responses.
            tabTitles.add(0, ResourcesUtil.getString(R.string.redeem_tab_title));
            fragments.add(0, ProfileRedeemTabFragment.newInstance(null));
            tabTitles.add(ResourcesUtil.getString(R.string.shop));
            fragments.add(ProfileShopTabFragment.newInstance());
            if(!noticeResponse.is_police) {
                tabTitles.add(ResourcesUtil.getString(R.string.history));
                fragments.add(ProfileDrawHistoryTabFragment.newInstance(null));
            }
        } else if (Config.offerMode) {
            tabTitles.add(ResourcesUtil.getString(R.string.redeem_tab_title));
            fragments.add(ProfileRedeemTabFragment.newInstance(null));
            tabTitles.add(ResourcesUtil.getString(R.string.offers));
            fragments.add(ProfileOfferTabFragment.newInstance(null));
        }
        // Police responses get none of the tabs below, so in play mode a police response ends with
        // the play tab alone.
        if (!noticeResponse.is_police) {
            // In offer mode ProfileOfferTabFragment is already listed under the offers title, so
            // no earn tab is added.
            if (!Config.offerMode) {
                tabTitles.add(ResourcesUtil.getString(R.string.earn));
                fragments.add(ProfileOfferTabFragment.newInstance(null));
            }

            if (context != null) {
                // Add history tab
                if (Utils.isHistoryAvailable(context) && Config.offerMode) {
                    tabTitles.add(ResourcesUtil.getString(R.string.history));
                    fragments.add(ProfileHistoryTabFragment.newInstance(null));
                }
            }

            if (noticeResponse.allow_invite) {
                tabTitles.add(ResourcesUtil.getString(R.string.notification_invite));
                fragments.add(ProfileInviteTabFragment.newInstance(null));
            }

            tabTitles.add(ResourcesUtil.getString(R.string.community));
            fragments.add(ProfileCommunityTabFragment.newInstance(null));
        }

        // Tells the pager that the count and pages have changed.
        notifyDataSetChanged();
    }

    /** Clears pages and titles, so that populateTabs builds the tabs afresh. */
    public void clearFragments() { fragments.clear(); tabTitles.clear(); }

    public SparseArray<Fragment> getRegisteredFragments() { return registeredFragments; }

    @Override
    public int getCount() {
        // Taken from fragments, so tabTitles must be at least this long for getPageTitle to work.
        return fragments.size();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Saved state is not restored
    }

    @Override
    public Fragment getItem(int position) {
        // Empty lists and positions at or past the end give null rather than throwing.
        if(fragments.size() == 0){
            return null;
        }
        if(position >= fragments.size()){
            return null;
        }
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class returns the fragment already held for this position or creates one
        // through getItem; either way the record at that position is replaced.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    /**
     * Maps a key to its tab title and returns the first index holding that title, or -1 when no
     * tab has it. Example: in offer mode the tabs start redeem, offers, so "earn" resolves to the
     * offers title and returns 1.
     */
    public int getTabIndex(String content) {
        String name;
        switch(content){
            case "winners":
                name = ResourcesUtil.getString(R.string.winners);
                break;
            case "history":
                name = ResourcesUtil.getString(R.string.history);
                break;
            case "draws":
                name = ResourcesUtil.getString(R.string.draws);
                break;
            case "redeem":
                name = ResourcesUtil.getString(R.string.redeem_tab_title);
                break;
            case "shop":	
            case "cashback":
                name = ResourcesUtil.getString(R.string.shop);
                break;
            case "play":	
                name = ResourcesUtil.getString(R.string.play_tab_title);
                break;
            case "offer":
            case "earn":
                // In offer mode the earn page is listed under the offers title, so both keys must
                // look for that title.
                if (Config.offerMode) {
                    name = ResourcesUtil.getString(R.string.offers);
                } else {
                    name = ResourcesUtil.getString(R.string.earn);
                }
                break;
            case "invite":
                name = ResourcesUtil.getString(R.string.notification_invite);
                break;
            case "community":
                name = ResourcesUtil.getString(R.string.community);
                break;
            default:
                name = "";
        }
        return tabTitles.indexOf(name);
    }

    public void setTabCustomView(TabLayout.Tab tab,  Context context) {

        // inflating custom layout
        LayoutInflater inflater = LayoutInflater.from(context);

        // A null tab is left as it is; otherwise the inflated view becomes its custom view.
        if (tab != null) {
            //setting the custom view "custom_tab_view.xml" to our tab
            tab.setCustomView(inflater.inflate(R.layout.custom_tab_view, null));
        }
    }
}
