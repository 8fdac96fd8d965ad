package torvito.activity;

/**
 * Watch-to-earn with one video: the double-video screen with its first page only. It may go to
 * picture-in-picture (see the manifest).
 */
public class EmbedVideoActivity extends EmbedDoubleVideoActivity {

  @Override
  protected int getPageCount() {
    return 1;
  }
}
