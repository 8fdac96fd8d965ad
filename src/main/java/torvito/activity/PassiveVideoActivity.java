package torvito.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import torvito.fragment.EmbedVideoFragment;

/**
 * Plays the watch-to-earn videos one after another (the play dialog's "watch"), until none is
 * left.
 */
public class PassiveVideoActivity extends AppCompatActivity implements EmbedVideoFragment.EmbedVideoInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EmbedVideoFragment fragment;
        if (savedInstanceState == null) {
            fragment = EmbedVideoFragment.newInstance(new Bundle());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "video").commit();
        } else {
            fragment = (EmbedVideoFragment) getSupportFragmentManager().findFragmentByTag("video");
        }
        if (fragment != null) fragment.setListener(this);
    }

    @Override
    public void onVideoFinished(int page) {
        finish();
    }
}
