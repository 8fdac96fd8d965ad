/*
 * Builds the gig list tabs and their titles: two tabs for every user and two more for staff.
 * Titles and fragments are added in the same order, so index n in both lists names the same tab,
 * and both lists hold 2 or 4 entries.
 */
package torvito.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.fragment.GigsTabFragment;
import torvito.util.ResourcesUtil;

import com.moo.joy.apollo.R;

import java.util.ArrayList;
import java.util.List;

public class GigsAdapter extends FragmentStatePagerAdapter {

  private List<Fragment> fragments;
  private ArrayList<String> titles = new ArrayList<>();

  public GigsAdapter(FragmentManager fm, String filterLink) {
    super(fm);

    titles.add(ResourcesUtil.getString(R.string.gigs_all));
    titles.add(ResourcesUtil.getString(R.string.gigs_submitted));

    NoticeResponse noticeResponse = NoticeBackend.getNotice();

    // Staff status comes from the cached notice; no notice counts as non-staff.
    if (noticeResponse != null && noticeResponse.is_staff) {
      titles.add(ResourcesUtil.getString(R.string.gigs_created));
      titles.add(ResourcesUtil.getString(R.string.gigs_ended));
    }

    fragments = new ArrayList<>();
    fragments.clear();

    // One bundle is reused for every tab, and gigs_type is overwritten before each newInstance
    // call.
    Bundle bundle = new Bundle();

    if (filterLink != null) {
      bundle.putString("filter_link", filterLink);
    }

    // Type numbers pair with titles by position: All is 0, Submitted 3, Created 1 and Ended 2.
    bundle.putInt("gigs_type", 0);
    fragments.add(GigsTabFragment.newInstance(bundle));

    // The filter link is taken out before the remaining tabs are built.
    bundle.remove("filter_link");
    bundle.putInt("gigs_type", 3);
    fragments.add(GigsTabFragment.newInstance(bundle));

    if (noticeResponse != null && noticeResponse.is_staff) {
      bundle.putInt("gigs_type", 1);
      fragments.add(GigsTabFragment.newInstance(bundle));

      bundle.putInt("gigs_type", 2);
      fragments.add(GigsTabFragment.newInstance(bundle));
    }
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public Fragment getItem(int position) {
    // An empty list or a position past the end returns null instead of throwing.
    if (fragments.size() == 0) return null;
    if (position >= fragments.size()) return null;

    return fragments.get(position);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // Indexes line up with getItem because both lists are filled in the same order.
    return titles.get(position);
  }

  @Override
  public int getItemPosition(Object object) {
    // pages are always recreated
    return POSITION_NONE;
  }
}
