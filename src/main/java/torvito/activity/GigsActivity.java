package torvito.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import torvito.adapter.GigsAdapter;
import torvito.fragment.GigsTabFragment;

import com.google.android.material.tabs.TabLayout;
import com.moo.joy.apollo.R;

/**
 * The gigs screen: the tabs of GigsAdapter (the "filter_link" extra filters the first one). Back
 * goes back in the current tab's page first.
 */
public class GigsActivity extends AppCompatActivity {

  private static String pendingActionResult;

  private ViewPager pager;
  private GigsAdapter adapter;

  /**
   * A gigs page finished an action (a task created, edited or ended): the tabs reload when the
   * gigs screen shows again.
   */
  public static void handleActionComplete(String result) {
    pendingActionResult = result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_tabs);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(R.string.gigs_title);
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    adapter = new GigsAdapter(getSupportFragmentManager(), getIntent().getStringExtra("filter_link"));
    pager = findViewById(R.id.pager);
    pager.setAdapter(adapter);
    TabLayout tabs = findViewById(R.id.tabs);
    tabs.setupWithViewPager(pager);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Sent at once, so that the tabs see it before they resume.
    if (pendingActionResult != null) {
      pendingActionResult = null;
      LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("gigs_force_refresh_receiver"));
    }
  }

  @Override
  public void onBackPressed() {
    GigsTabFragment tab = (GigsTabFragment) adapter.getItem(pager.getCurrentItem());
    if (tab != null && tab.canGoBack()) {
      tab.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
