/*
 * onCreate turns on JavaScript, DOM storage and autoplay, then loads the URL extra. Pause, resume
 * and destroy are passed on to the WebView.
 */
package torvito.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.moo.joy.apollo.R;

/**
 * Plays the video page of the "videoWebviewActivity_video_url" extra in a web view.
 */
public class VideoWebViewActivity extends AppCompatActivity {

  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_webview);

    webView = findViewById(R.id.web);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Lets the video start without a tap.
    settings.setMediaPlaybackRequiresUserGesture(false);
    // With a WebViewClient set, links open in this view rather than being handed to another app.
    webView.setWebViewClient(new WebViewClient());
    webView.setWebChromeClient(new WebChromeClient());

    String url = getIntent().getStringExtra("videoWebviewActivity_video_url");
    // Without the extra the view stays blank.
    if (url != null) {
      webView.loadUrl(url);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    webView.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    webView.onResume();
  }

  @Override
  protected void onDestroy() {
    // Destroyed before super so the view is released with the activity.
    webView.destroy();
    super.onDestroy();
  }
}
