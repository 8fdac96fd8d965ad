/*
 * Onboarding page with a start button. newInstance stores the page number as an argument, and
 * onCreate reads it back. onCreateView puts that number on the root view as its tag. A click calls
 * onWelcomeDone only when the host activity implements Listener.
 */
package torvito.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.moo.joy.apollo.R;

/**
 * Last onboarding page of BoardingAdapter: a welcome with a start button that tells the host
 * activity (a {@link Listener}) that the onboarding is done.
 */
public class WelcomeFragment extends Fragment implements View.OnClickListener {
    /**
     * Stays 0 when there are no arguments or no "page" key.
     */
    private int page;

    /**
     * Implemented by the host activity, not by a parent fragment; onClick checks getActivity only.
     */
    public interface Listener {
        void onWelcomeDone();
    }

    public static WelcomeFragment newInstance(int page) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance; a fragment created otherwise keeps page 0.
        if (getArguments() != null) {
            page = getArguments().getInt("page", 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        rootView.findViewById(R.id.start).setOnClickListener(this);
        // The tag is the page number boxed as an Integer.
        rootView.setTag(page);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Without a Listener host, or once detached, the click does nothing.
        if (getActivity() instanceof Listener) {
            ((Listener) getActivity()).onWelcomeDone();
        }
    }
}
