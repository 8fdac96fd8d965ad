package torvito.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import torvito.fragment.EmbedVideoFragment;

import com.moo.joy.apollo.R;
import com.video.player.VideoPlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watch-to-earn with two videos at once, one EmbedVideoFragment page above the other. The pages
 * share the list of videos not to fetch again (the ones on screen or skipped) and one sound: a
 * page that takes the audio mutes the other. A page without videos is hidden; when no page is
 * left the screen closes.
 */
public class EmbedDoubleVideoActivity extends AppCompatActivity implements EmbedVideoFragment.EmbedVideoInterface {

  private static final int[] PAGE_IDS = {R.id.video_page_0, R.id.video_page_1};
  /** After a skip, further skips wait this long, so that the pages do not skip at once. */
  private static final long SKIP_BLOCK_MS = 1000;

  private final List<String> excludeGids = new CopyOnWriteArrayList<>();
  private final List<VideoPlayerView> playerViews = new ArrayList<>();
  private int audioPage = -1;
  private long skipClickedAt = -SKIP_BLOCK_MS;

  protected int getPageCount() {
    return PAGE_IDS.length;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_embed_double_video);

    for (int page = 0; page < PAGE_IDS.length; page++) {
      if (page >= getPageCount()) {
        findViewById(PAGE_IDS[page]).setVisibility(View.GONE);
      } else if (savedInstanceState == null) {
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putBoolean("is_featured", getIntent().getBooleanExtra("is_featured", false));
        getSupportFragmentManager().beginTransaction()
            .add(PAGE_IDS[page], EmbedVideoFragment.newInstance(args), "page" + page)
            .commit();
      }
    }
  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    if (fragment instanceof EmbedVideoFragment) {
      ((EmbedVideoFragment) fragment).setListener(this);
    }
  }

  @Override
  protected void onDestroy() {
    for (VideoPlayerView playerView : playerViews) {
      playerView.reset();
    }
    super.onDestroy();
  }

  public void registerPlayerView(VideoPlayerView playerView) {
    playerViews.add(playerView);
  }

  public boolean containsExcludeGid(String gid) {
    return excludeGids.contains(gid);
  }

  public List<String> getExcludeGids() {
    return excludeGids;
  }

  public void addExcludeGid(String gid) {
    if (!excludeGids.contains(gid)) {
      excludeGids.add(gid);
    }
  }

  public void removeExcludeGid(String gid) {
    excludeGids.remove(gid);
  }

  public void onVideoLoading(int position) {
    findViewById(PAGE_IDS[position]).setVisibility(View.VISIBLE);
  }

  public void onVideoStopped(int position) {
    if (audioPage == position) {
      audioPage = -1;
    }
  }

  public boolean isSkipBlocked() {
    return SystemClock.elapsedRealtime() - skipClickedAt < SKIP_BLOCK_MS;
  }

  public void onSkipClicked() {
    skipClickedAt = SystemClock.elapsedRealtime();
  }

  public void onVideoSkipped(int position, String gid) {
    if (gid != null) {
      addExcludeGid(gid);
    }
  }

  public boolean isAudioBusy() {
    return audioPage != -1;
  }

  /** Gives the sound to the page, or takes it back when the page has it. */
  public void toggleAudio(int position) {
    audioPage = audioPage == position ? -1 : position;
    applyAudio();
  }

  public void setAudioEnabled(boolean enabled) {
    if (!enabled) {
      audioPage = -1;
      applyAudio();
    }
  }

  private void applyAudio() {
    for (int page = 0; page < getPageCount(); page++) {
      Fragment fragment = getSupportFragmentManager().findFragmentByTag("page" + page);
      if (fragment instanceof EmbedVideoFragment) {
        ((EmbedVideoFragment) fragment).setMuted(page != audioPage);
      }
    }
  }

  @Override
  public void onVideoFinished(int page) {
    findViewById(PAGE_IDS[page]).setVisibility(View.GONE);
    for (int i = 0; i < getPageCount(); i++) {
      if (findViewById(PAGE_IDS[i]).getVisibility() == View.VISIBLE) {
        return;
      }
    }
    Toast.makeText(this, R.string.no_video_left, Toast.LENGTH_SHORT).show();
    finish();
  }
}
