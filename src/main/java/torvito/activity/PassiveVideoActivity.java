package torvito.activity;

/**
 * Plays the watch-to-earn videos one after another (the play dialog's "watch"), until none is
 * left: the one-video screen, since its EmbedVideoFragment page needs an EmbedDoubleVideoActivity
 * host.
 */
public class PassiveVideoActivity extends EmbedVideoActivity {
}
