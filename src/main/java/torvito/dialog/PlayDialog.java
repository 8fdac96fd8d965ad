/*
 * Shows a promotional dialog whose buttons either close it, open a blog page in WebviewActivity,
 * or run the main action. The main action starts PassiveVideoActivity when the arguments mark the
 * dialog as a video offer, and otherwise opens an external link through Update.openLink.
 * onCreateView reads the video flag and fills in the title and text, and the video branch
 * overrides the flavor-specific wording. onStart attaches the click listeners and sizes the
 * window, and onStop detaches them, so clicks reach onClick only between those two callbacks.
 */
package torvito.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import torvito.activity.PassiveVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.common.Update;
import torvito.core.App;
import torvito.core.Config;
import torvito.util.ResourcesUtil;
import torvito.util.ScreenSizeUtil;

import com.moo.joy.apollo.R;

public class PlayDialog extends AppCompatDialogFragment implements View.OnClickListener {
    private ImageView closeButton;
    private Button learnButton;
    private Button getButton;

    /**
     * Set in onCreateView from the arguments and read by onClick, so the get button's action
     * follows the same flag the layout was built for.
     */
    private boolean isVideo;

    public static PlayDialog newInstance(Bundle arguments) {
        PlayDialog dialog = new PlayDialog();
        // A null argument bundle is replaced with an empty one, so dialogs made here always have
        // arguments and isVideo then reads false.
        dialog.setArguments(arguments == null ? new Bundle() : arguments);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.learn_button: {
                Intent intent = new Intent(getActivity(), WebviewActivity.class);
                intent.putExtra("webview.type.page", "other_page");
                intent.putExtra("tracking_url", "http://www.blog-site.example/blog/how-to-earn-money-playing-games/");
                intent.putExtra("extendWebViewFragment.title", ResourcesUtil.getString(R.string.blog));
                startActivity(intent);
            }
            break;
            case R.id.get_button: {
                // The dialog is dismissed whether or not a context was available to start
                // anything.
                if (getContext() != null) {
                    if (isVideo) {
                        Intent intent = new Intent(getContext(), PassiveVideoActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } else {
                        Update.openLink(getContext(), "http://app-site.example/");
                    }
                }
                dismiss();
            }
            break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_play, container);
        closeButton = rootView.findViewById(R.id.close);
        learnButton = rootView.findViewById(R.id.learn_button);
        getButton = rootView.findViewById(R.id.get_button);

        // The flag is true only when the key is present and holds true; missing arguments or a
        // missing key give false.
        isVideo = getArguments() != null && getArguments().containsKey("play_dialog_is_video")
                && getArguments().getBoolean("play_dialog_is_video");

        TextView titleView = rootView.findViewById(R.id.title);
        TextView contentView = rootView.findViewById(R.id.content);
        TableLayout contentListView = rootView.findViewById(R.id.content_list);
        NoticeResponse noticeResponse = NoticeBackend.getNoticeResponse();
        // Non-default flavors get their own daily-gem wording. The video branch below runs
        // afterwards, so for a video offer its title and text replace these.
        if (!Config.isDefaultFlavor) {
            titleView.setText(ResourcesUtil.getString(R.string.daily_gem_dialog_title_mooapps));
            contentView.setText(ResourcesUtil.getString(R.string.daily_gem_dialog_content_mooapps));
        }

        if (isVideo && noticeResponse != null) {
            ImageView imageView = rootView.findViewById(R.id.image);
            App.getImageLoader().load(R.drawable.img_dialogue_nogem).into(imageView);
            titleView.setText(ResourcesUtil.getString(R.string.video_dialog_title));
            // The second value is limit divided by per_gem: for example, limit 50 and per_gem 10
            // show 5.
            contentView.setText(String.format(ResourcesUtil.getString(R.string.video_dialog_content), noticeResponse.video.per_gem, noticeResponse.video.limit / noticeResponse.video.per_gem));
            // The video form hides the content list and the blog button and relabels the main
            // button, leaving only close and watch.
            contentListView.setVisibility(View.GONE);
            learnButton.setVisibility(View.GONE);
            getButton.setText(ResourcesUtil.getString(R.string.watch));
        }

        Window window = getDialog().getWindow();
        if (window != null) {
            // Only the layout's own background shows around the content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners are removed here and reattached in onStart, so a stopped dialog does not react
        // to clicks.
        learnButton.setOnClickListener(null);
        getButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        learnButton.setOnClickListener(this);
        getButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        Window window = getDialog().getWindow();

        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            int screenWidth = ScreenSizeUtil.getScreenWidth();
            // The window takes 80% of the screen width: a 1080-pixel screen gives 1080 - 216 =
            // 864.
            params.width = screenWidth - (int) (ScreenSizeUtil.getScreenWidth() * 0.20);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }
}
