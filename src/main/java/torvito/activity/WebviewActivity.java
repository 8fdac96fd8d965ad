/*
 * Shows one page, chosen by the "webview.type.page" intent extra, in a single fragment container
 * after styling the window for that page. onCreate copies the intent extras into an argument
 * bundle, fills "url" from a tracking or other URL, and swaps in the matching fragment under a tag
 * equal to the page type. The back key, the toolbar home button and onDestroy later find those
 * fragments again by the same tags, so a tag must stay the same in every place it appears. The
 * saved fragment manager is the state they share, and it stays null until onCreate assigns it.
 */
package torvito.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.core.Analytics;
import torvito.fragment.AutoRedirectWebViewFragment;
import torvito.fragment.CashbackWebViewFragment;
import torvito.fragment.CustomEmbedWebViewFragment;
import torvito.fragment.FameIsPoliceFragment;
import torvito.fragment.FaqWebViewFragment;
import torvito.fragment.GigsWebViewFragment;
import torvito.fragment.ImageViewerFragment;
import torvito.fragment.LuckyDrawWebViewFragment;
import torvito.fragment.PeanutLabsFragment;
import torvito.fragment.PromotionFragment;
import torvito.fragment.RedeemWebViewFragment;
import torvito.fragment.SpinWheelWebViewFragment;
import torvito.fragment.WebviewFragment;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.common.inappbilling.InAppBilling;
import com.moo.joy.apollo.R;

public class WebviewActivity extends AppCompatActivity {

  /**
   * Assigned in onCreate; the other handlers check it for null before any lookup.
   */
  private FragmentManager fragmentManager;

  @Override
  public AssetManager getAssets() {
    // Assets are served through the activity's Resources, so they come from the same source as
    // getResources().
    return getResources().getAssets();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The billing helper decides whether the result is passed on to the default handling
    if (InAppBilling.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    // Stays false unless a page fragment reports that it consumed the back press itself.
    boolean handled = false;

    if (fragmentManager != null) {
      // Found by the tag given in onCreate; absent when another page type is showing.
      Fragment fragment = fragmentManager.findFragmentByTag("peanutlabs_page");

      if (fragment != null && fragment instanceof PeanutLabsFragment) {
        handled = ((PeanutLabsFragment) fragment).onBackPressed();
      }

      // When a lucky draw page is present, its own answer sets handled.
      fragment = fragmentManager.findFragmentByTag("lucky_draw_page");

      if (fragment != null && fragment instanceof LuckyDrawWebViewFragment) {
        handled = ((LuckyDrawWebViewFragment) fragment).onBackPressed();
      }
    }

    if (!handled) {
      // Default handling pops the back stack or finishes the activity; onCreate adds no
      // transaction to the back stack.
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    Window window = getWindow();

    // Status bar colouring needs API 21; older versions keep the theme's bar. The translucent flag
    // must be cleared and bar-background drawing enabled, or setStatusBarColor has no visible
    // effect.
    if (Build.VERSION.SDK_INT >= 21) {
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      // The page type extra is dereferenced with no null check, so every caller must supply it.
      // Promotion pages get their own bar colour and every other type uses the secondary colour.
      if (intent.getStringExtra("webview.type.page").equals("promotion_page")) {
        window.setStatusBarColor(ResourcesUtil.getColor(R.color.promotion_status_bar_color));
      }
      else {
        window.setStatusBarColor(ResourcesUtil.getColor(R.color.secondary));
      }
    }

    String pageType = intent.getStringExtra("webview.type.page");

    // The image viewer hides the status bar so the image fills the screen.
    if (pageType.equalsIgnoreCase("image_viewer")) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // FLAG_SECURE blocks screenshots and screen recording of gigs and image pages and blanks them
    // in the recent-apps preview.
    if (pageType.equalsIgnoreCase("gigs_page") || pageType.equalsIgnoreCase("image_viewer")) {
      window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    // Must come before the transactions, which target the placeholder in this layout, and before
    // setVersionText looks up its view.
    setContentView(R.layout.activity_webview);

    Bundle data = new Bundle();
    // Every extra, the page type included, becomes a fragment argument.
    data.putAll(intent.getExtras());

    String trackingUrl = intent.getStringExtra("tracking_url");

    // A tracking URL replaces any "url" extra: with url=A and tracking_url=B, the fragment
    // receives url=B.
    if (trackingUrl != null) {
      data.putString("url", trackingUrl);
    }

    // Kept in the field so the back, home and destroy handlers can find the page fragment by tag.
    fragmentManager = getSupportFragmentManager();
    FragmentTransaction fragmentTransaction;

    // Each case replaces the placeholder's content with a new fragment tagged with the page type,
    // commits, and for most types logs a screen name. An unrecognised type adds nothing and leaves
    // the container empty.
    switch (pageType) {
      case "redeem.type.page":
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.webview_fragment_placeholder, RedeemWebViewFragment.newInstance(data), "redeem.type.page");

        fragmentTransaction.commit();

        Analytics.trackScreen(this, "RedeemDialog");
        break;
      case "faq.page":
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.webview_fragment_placeholder, FaqWebViewFragment.newInstance(data), "faq.page");

        fragmentTransaction.commit();

        Analytics.trackScreen(this, "FaqDialog");
        break;
      case "spin_page":
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.webview_fragment_placeholder, SpinWheelWebViewFragment.newInstance(data), "spin_page");

        fragmentTransaction.commit();

        Analytics.trackScreen(this, "SpinWheelWebViewFragment");
        break;
      case "peanutlabs_page":
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.webview_fragment_placeholder, PeanutLabsFragment.newInstance(data), "peanutlabs_page");

        fragmentTransaction.commit();

        Analytics.trackScreen(this, "PeanutLabsFragment");
        break;
      case "cashback_page":
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.webview_fragment_placeholder, CashbackWebViewFragment.newInstance(data), "cashback_page");

        fragmentTransaction.commit();

        Analytics.trackScreen(this, "CashbackWebViewFragment");
        break;
      case "other_page":

        // other_url overrides both earlier values: url=A, tracking_url=B and other_url=C give
        // url=C.
        String otherUrl = intent.getStringExtra("other_url");

        if (otherUrl != null) {
          data.putString("url", otherUrl);
        }

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.webview_fragment_placeholder, WebviewFragment.newInstance(data), "other_page");
        fragmentTransaction.commit();

        Analytics.trackScreen(this, "OtherWebViewFragment");
        break;
      case "gigs_page":
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.webview_fragment_placeholder, GigsWebViewFragment.newInstance(data), "gigs_page");
        fragmentTransaction.commit();

        Analytics.trackScreen(this, "GigsWebViewFragment");
        break;
      case "image_viewer":
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.webview_fragment_placeholder, ImageViewerFragment.newInstance(data), "image_viewer");
        fragmentTransaction.commit();

        Analytics.trackScreen(this, "ImageViewerFragment");
        break;
      case "lucky_draw_page":
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.webview_fragment_placeholder, LuckyDrawWebViewFragment.newInstance(data), "lucky_draw_page");

        fragmentTransaction.commit();
        Analytics.trackScreen(this, "LuckyDrawFragment");
        break;
      // None of the last four page types logs a screen.
      case "promotion_page":
        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.webview_fragment_placeholder, PromotionFragment.newInstance(data), "promotion_page");
        fragmentTransaction.commit();
        break;
      case "auto_redirect_page":
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.webview_fragment_placeholder, AutoRedirectWebViewFragment.newInstance(data), "auto_redirect_page");
        fragmentTransaction.commit();
        break;
      case "fame_is_police_page":
        fragmentTransaction = fragmentManager.beginTransaction();
        // This page alone is built without the argument bundle.
        fragmentTransaction.replace(R.id.webview_fragment_placeholder, FameIsPoliceFragment.newInstance(), "fame_is_police_page");
        fragmentTransaction.commit();
        break;
      case "custom_embed_video_page":
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.webview_fragment_placeholder, CustomEmbedWebViewFragment.newInstance(data), "custom_embed_video_page");
        fragmentTransaction.commit();
        break;
      default:
        break;
    }

    // Runs for every page type, unknown ones included.
    setVersionText();
  }

  @Override
  protected void onDestroy() {
    // When a redeem page with notifyOnClose set is closed, a "webview.receiver" broadcast is sent
    // within the app. instanceof also covers a missing fragment. The page is looked up before
    // super.onDestroy(), which takes the destroyed fragments out of the manager.
    if (fragmentManager != null) {
      Fragment fragment = fragmentManager.findFragmentByTag("redeem.type.page");

      if (fragment instanceof RedeemWebViewFragment) {
        RedeemWebViewFragment redeemWebViewFragment = (RedeemWebViewFragment) fragment;
        if (redeemWebViewFragment.notifyOnClose) {
          LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("webview.receiver"));
        }
      }
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar up arrow lets a lucky draw page step back within itself first; otherwise the
      // activity finishes. Either way the item counts as handled.
      case android.R.id.home:

        boolean handled = false;

        if (fragmentManager != null) {
          Fragment luckyDrawPageFragment = fragmentManager.findFragmentByTag("lucky_draw_page");

          if (luckyDrawPageFragment != null && luckyDrawPageFragment instanceof LuckyDrawWebViewFragment) {
            handled = ((LuckyDrawWebViewFragment) luckyDrawPageFragment).onBackPressed();
          }
        }

        if (!handled) {
          this.finish();
        }

        return true;
    }
    // Any other item goes to default handling.
    return super.onOptionsItemSelected(item);
  }

  private void setVersionText() {
    // The layout must contain a TextView with this id; it shows the version name from Utils.
    TextView version = (TextView) findViewById(R.id.version);

    version.setText(Utils.getVersionName());
  }
}
