/*
 * Builds one onboarding page whose look depends on the page index passed through newInstance.
 * onCreate reads the index from the arguments, onCreateView looks up the views and tags the root
 * with the index, and onViewCreated fills in the color, image and text for that index.
 */
package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import torvito.core.App;
import torvito.util.ResourcesUtil;

import com.moo.joy.apollo.R;

public class BoardingFragment extends Fragment {
    /**
     * Page index; it stays 0 when the fragment has no arguments, so the first page is shown then.
     */
    private int page;

    private View container;
    private ImageView mainImage;
    private TextView title;
    private TextView description;
    private View subView;
    private View referralLayout;
    private ImageView referralAvatar;
    private ProgressBar referralAvatarProgress;

    public static BoardingFragment newInstance(int page) {
        BoardingFragment fragment = new BoardingFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            page = args.getInt("page", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);
        this.container = rootView.findViewById(R.id.container);
        mainImage = rootView.findViewById(R.id.main_image);
        title = rootView.findViewById(R.id.title);
        description = rootView.findViewById(R.id.description);
        subView = rootView.findViewById(R.id.sub);
        referralLayout = rootView.findViewById(R.id.referral_layout);
        referralAvatar = rootView.findViewById(R.id.referral_avatar);
        referralAvatarProgress = rootView.findViewById(R.id.referral_avatar_progress);

        // The root view carries the page index as its tag, so code holding only the view can tell
        // which page it shows.
        rootView.setTag(page);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sub view is hidden by default and shown only on page 1.
        subView.setVisibility(View.GONE);
        switch (page) {
            // Index 0 uses the green background with the third onboarding image and strings.
            case 0:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
                App.getImageLoader().load(R.drawable.img_onboard_3).into(mainImage);
                title.setText(R.string.on_boarding_3_title);
                description.setText(R.string.on_boarding_3_description);
                break;
            // Index 1 uses blue with the fourth image and strings, and is the only page that shows
            // the sub view.
            case 1:
                container.setBackgroundColor(ResourcesUtil.getColor(R.color.blue));
                App.getImageLoader().load(R.drawable.img_onboard_4).into(mainImage);
                title.setText(R.string.on_boarding_4_title);
                description.setText(R.string.on_boarding_4_description);
                subView.setVisibility(View.VISIBLE);
                break;
            // Any other index keeps the layout's own background, image and text.
            default:
                break;
        }
    }
}
