/*
 * onCreate builds a three-tab ViewPager with an inline FragmentPagerAdapter. The adapter makes one
 * LuckyDrawTabFragment per position, passing that tab's type. TabLayout takes its titles from
 * getPageTitle. Only the visible tab is resumed, and the up arrow closes the screen.
 */
package torvito.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import torvito.fragment.LuckyDrawTabFragment;

import com.google.android.material.tabs.TabLayout;
import com.moo.joy.apollo.R;

/**
 * The lucky draw screen: the draws, winners and history tabs. The "other_url" extra is shown in
 * the draws tab instead of its own page.
 */
public class LuckyDrawActivity extends AppCompatActivity {

  /** lucky_draw_tab_type of each tab: draws, winners, history. */
  private static final int[] TAB_TYPES = {0, 2, 1};
  /**
   * Index-aligned with TAB_TYPES; getCount reads only TAB_TYPES, so both must keep the same
   * length.
   */
  private static final int[] TAB_TITLES = {R.string.draws, R.string.winners, R.string.history};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_tabs);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.lucky_draw_title);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Captured by the anonymous adapter below.
    final String otherUrl = getIntent().getStringExtra("other_url");
    ViewPager pager = findViewById(R.id.pager);
    // Tabs off screen stay started but not resumed.
    pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
      @NonNull
      @Override
      public Fragment getItem(int position) {
        // The pager calls this only when no fragment exists yet for the position, so the arguments
        // are fixed at creation.
        Bundle bundle = new Bundle();
        bundle.putInt("lucky_draw_tab_type", TAB_TYPES[position]);
        // Without the extra, the draws tab loads its own page.
        if (position == 0 && otherUrl != null) {
          bundle.putString("url", otherUrl);
        }
        return LuckyDrawTabFragment.newInstance(bundle);
      }

      @Override
      public int getCount() {
        return TAB_TYPES.length;
      }

      @Override
      public CharSequence getPageTitle(int position) {
        return getString(TAB_TITLES[position]);
      }
    });
    TabLayout tabs = findViewById(R.id.tabs);
    tabs.setupWithViewPager(pager);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The up arrow finishes this activity instead of navigating to a parent.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
