/*
 * Shows a screen with two tappable controls: a floating button that opens a dialog asking for a
 * video URL, and a ripple container that opens EmbedVideoActivity. Click handling is attached in
 * onResume and detached in onPause, so taps reach onClick only while the fragment is resumed. The
 * ripple container hands its tap to onClick only after its ripple animation completes. The URL
 * dialog checks the entry, shows a message for either outcome and then closes.
 */
package torvito.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import torvito.activity.EmbedVideoActivity;
import torvito.util.Utils;

import com.andexert.library.RippleView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.moo.joy.apollo.R;

public class FameIsPoliceFragment extends Fragment implements View.OnClickListener {

    /**
     * Both views are looked up in onCreateView and used by onResume and onPause to attach and
     * detach listeners.
     */
    private FloatingActionButton addVideoButton;
    private RippleView watchVideoContainer;

    private void showAddVideoDialog() {
        // Returns without a dialog when the fragment has no context, for example once it is
        // detached.
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
        builder.setTitle("Add video");
        View viewInflated = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text_video,
                null);
        // Set up the input
        final TextInputEditText input = viewInflated.findViewById(R.id.input);
        builder.setView(viewInflated);
        // set positive button
        builder.setPositiveButton(R.string.ok, null);
        // set negative button
        builder.setNegativeButton(R.string.cancel, null);
        // show alert dialog
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton only returns the button after show() has run, so the custom listener is
        // attached here; it replaces the button's own handler, which leaves dismissal to the code
        // below.
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = input.getText().toString();
                // isNetworkUrl is true only for http or https URLs, so an entry such as
                // "video.mp4" or an empty field takes the error branch.
                if (url.length() > 0 && URLUtil.isNetworkUrl(url)) {
                    Utils.showMessage("Your video will be added to the list shortly!", getActivity());
                } else {
                    Utils.showMessage("Input must be valid network url.", getActivity());
                }
                // Runs on both branches, so an invalid entry also closes the dialog and the user
                // has to open it again.
                dialog.dismiss();
            }
        });
    }

    /**
     * Sets an empty arguments bundle, so getArguments is non-null when the framework re-creates
     * the fragment.
     */
    public static FameIsPoliceFragment newInstance() {
        final Bundle args = new Bundle();
        final FameIsPoliceFragment fragment = new FameIsPoliceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        // Also receives the RippleView from the ripple-complete listener set in onResume, so that
        // view's id is matched here too.
        switch (view.getId()) {
            case R.id.add_video:
                showAddVideoDialog();
                break;
            case R.id.watch_video_container:
                Intent watchVideoActivity = new Intent(getContext(), EmbedVideoActivity.class);
                startActivity(watchVideoActivity);
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment container adds the returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_fame_is_police, container, false);
        addVideoButton = rootView.findViewById(R.id.add_video);
        watchVideoContainer = rootView.findViewById(R.id.watch_video_container);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // With these listeners cleared, taps made while the fragment is paused are not handled by
        // onClick.
        addVideoButton.setOnClickListener(null);
        watchVideoContainer.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        addVideoButton.setOnClickListener(this);
        // A new listener replaces the previous one on each resume; onClick is called with the
        // ripple view once its animation has finished.
        watchVideoContainer.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                onClick(rippleView);
            }
        });
    }
}
