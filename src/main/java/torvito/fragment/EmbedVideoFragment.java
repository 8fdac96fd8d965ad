/*
 * Runs one page of a two-video screen whose host must be EmbedDoubleVideoActivity, since it casts
 * to it directly. When the player is ready it builds a CustomVideoUIController and shows the video
 * passed as JSON in the arguments, or asks the backend for one. Controller callbacks start verify,
 * skip or report tasks. A successful reply becomes the next video, the host's excluded-gid list is
 * updated so the two pages avoid showing the same video, and a refresh broadcast goes out. Task
 * keys carry the page number so each page's results stay apart. A failed reply or a police notice
 * ends the page through listener.onVideoFinished(page).
 */
package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import torvito.activity.EmbedDoubleVideoActivity;
import torvito.backend.GigsBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.common.CustomVideoUIController;
import torvito.core.App;
import moo.locker.core.BackgroundWorker;
import torvito.core.Result;

import com.moo.joy.apollo.R;
import com.video.player.VideoPlayer;
import com.video.player.VideoPlayerView;
import com.video.player.listeners.PlayerInitListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EmbedVideoFragment extends Fragment implements BackgroundWorker.Callbacks, PlayerInitListener, CustomVideoUIController.Listener {
    private VideoPlayerView playerView;
    private View customUiView;
    private BackgroundWorker worker;
    private CustomVideoUIController uiController;
    private GigsBackend gigsBackend;
    private NoticeResponse notice;
    private YoutubeGigsResponse gigsResponse;
    /**
     * Host callback told which page ran out of videos; onNoVideo does nothing while it is unset.
     */
    private EmbedVideoInterface listener;

    /**
     * Page number from the arguments, 0 when absent; onCreate appends it to each task key below.
     */
    private int page;
    private String initTask = "video_task_init";
    private String sameInitTask = "video_task_same_init";
    private String verifyTask = "video_task_verify";
    private String reportTask = "video_task_report";
    private String skipTask = "video_task_skip";
    /**
     * Key under which the worker keeps the shared GigsBackend.
     */
    private String gigsBackendKey = "gigs_backend.video";

    public static EmbedVideoFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }

        EmbedVideoFragment fragment = new EmbedVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {
        if (key.equals(initTask)) {
            // The init reply is used without checking success; null data means there is no video
            // for this page.
            gigsResponse = (YoutubeGigsResponse) result.getData();
            if (gigsResponse == null) {
                onNoVideo();
                return;
            }
            uiController.loadVideoInfo(gigsResponse);
            return;
        }

        // The other keys are handled only on success; a failure, or any unknown key, ends the
        // page.
        if ((key.equals(verifyTask) || key.equals(reportTask) || key.equals(skipTask) || key.equals(sameInitTask))
                && result.isSuccess()) {
            // Read before gigsResponse is replaced so finishGig can drop the old gid from the
            // host's list.
            String oldGid = gigsResponse.gid;
            YoutubeGigsResponse nextResponse = (YoutubeGigsResponse) result.getData();
            if (nextResponse != null && nextResponse.gid != null && getActivity() != null) {
                // A reply naming a gid the host already excludes, other than the one this page
                // shows, is discarded and another video is requested. Example: host excludes [A,
                // B] and this page shows A; a reply of B triggers sameInitTask again, while a
                // reply of A is accepted.
                if (getActivity() != null && ((EmbedDoubleVideoActivity) getActivity()).containsExcludeGid(nextResponse.gid) && !nextResponse.gid.equals(uiController.getGid())) {
                    worker.executeNewTask(sameInitTask, null, this);
                    return;
                }
                // A null reply, or one without a gid, leaves gigsResponse unchanged.
                gigsResponse = nextResponse;
            }

            // finish old gig
            if (key.equals(reportTask) || key.equals(skipTask) || key.equals(sameInitTask)) {
                // A verify reply leaves the old gid in the host's list; report, skip and a
                // repeated init swap it for the new one.
                finishGig(oldGid);
            }

            // apply response to render next video
            uiController.applyResponse(nextResponse);

            // sync new gig
            Intent intent = new Intent("gigs_force_refresh_receiver");
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        } else {
            // no video
            onNoVideo();
        }
    }

    /**
     * Forwarded to the controller. Before the player is ready uiController is null and the call
     * has no effect.
     */
    public void setMuted(boolean isMuted) {
        if (uiController != null) {
            uiController.setMuted(isMuted);
        }
    }

    /**
     * Same guard as setMuted: ignored until the player is ready.
     */
    public void setVolumeEnabled(boolean enabled) {
        if (uiController != null) {
            uiController.setVolumeEnabled(enabled);
        }
    }

    @Override
    public void onSkip(String tid) {
        // With no notice or a police notice the page does not skip and ends instead.
        if (notice == null || notice.is_police) {
            // no video
            onNoVideo();
            return;
        }

        Bundle data = new Bundle();
        data.putString("tid", tid);
        worker.executeNewTask(skipTask, data, this);
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle data) {
        // Tasks may start with null data; a fresh bundle holds the extras added below.
        if (data == null) {
            data = new Bundle();
        }

        // add exclude gids
        if (getActivity() != null && getActivity() instanceof EmbedDoubleVideoActivity) {
            // Sends a copy of the host's excluded gids minus this page's current one. Example:
            // host [A, B] with current A sends [B]. The size check comes before the removal, so
            // host [A] sends an empty list.
            List<String> excludeIds = ((EmbedDoubleVideoActivity) getActivity()).getExcludeGids();
            List<String> excludes = new ArrayList<>(excludeIds);
            if (excludes.size() > 0) {
                if (gigsResponse != null) {
                    excludes.remove(gigsResponse.gid);
                }
                data.putSerializable("exclude_gid", (Serializable) excludes);
            }
        }

        // featured video and category
        if (getArguments() != null) {
            // Every task carries the featured flag and category from the arguments, defaulting to
            // false and 0.
            boolean isFeatured = getArguments().getBoolean("is_featured", false);
            int videoCategory = getArguments().getInt("video_category", 0);
            data.putBoolean("is_featured", isFeatured);
            data.putInt("video_category", videoCategory);
        }

        // Init and repeated init both fetch a video; any key not matched here returns null.
        if (key.equals(initTask) || key.equals(sameInitTask)) {
            return gigsBackend.getVideo(data);
        } else if (key.equals(verifyTask)) {
            return gigsBackend.verifyVideo(data);
        } else if (key.equals(reportTask)) {
            return gigsBackend.reportVideo(data);
        } else if (key.equals(skipTask)) {
            return gigsBackend.skipVideo(data);
        }

        return null;
    }

    @Override
    public void onCloseRequested() {
        // Finishes the host only if it is not already finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    /**
     * Called once gigsResponse holds the new video: removes oldGid from the host's excluded list
     * and adds the new gid. Example: old A and new C turn [A, B] into a list holding B and C.
     */
    public void finishGig(String oldGid) {
        // finish old gig
        if (getActivity() != null && getActivity() instanceof EmbedDoubleVideoActivity) {
            if (oldGid != null) {
                ((EmbedDoubleVideoActivity) getActivity()).removeExcludeGid(oldGid);
            }

            // push current to exclude list
            if (gigsResponse != null && gigsResponse.gid != null) {
                ((EmbedDoubleVideoActivity) getActivity()).addExcludeGid(gigsResponse.gid);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            worker = new BackgroundWorker(getActivity());
            // Reuses or creates the backend shared through the worker; all setup here, including
            // the notice read, needs an attached activity.
            gigsBackend = (GigsBackend) worker.get(gigsBackendKey);
            if (gigsBackend == null) {
                gigsBackend = new GigsBackend(getContext());
                worker.put(gigsBackendKey, gigsBackend);
            }

            // load notice
            notice = NoticeBackend.getNotice();

            // A video passed as JSON in the arguments is shown first instead of fetching one.
            String videoResponse = null;
            if (getArguments() != null) {
                videoResponse = getArguments().getString("video_response", null);
                // With page 2 the keys become video_task_init2, video_task_skip2 and so on, so two
                // pages sharing a host keep their tasks apart.
                page = getArguments().getInt("page");
                initTask += page;
                verifyTask += page;
                reportTask += page;
                skipTask += page;
                sameInitTask += page;
            }

            if (videoResponse != null) {
                gigsResponse = App.getJsonParser().fromJson(getArguments().getString("video_response"), YoutubeGigsResponse.class);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_embed_video, container, false);
        playerView = view.findViewById(R.id.player);
        customUiView = playerView.inflateCustomUi(R.layout.custom_video_ui);
        // Readiness arrives later through onPlayerReady, where the controller is built.
        playerView.initialize(this, true);
        // Registers the player with the host; this cast needs an EmbedDoubleVideoActivity host.
        if (getActivity() != null) {
            ((EmbedDoubleVideoActivity) getActivity()).registerPlayerView(playerView);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lifecycle calls reach the controller only after onPlayerReady has built it.
        if (uiController != null) {
            uiController.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (uiController != null) {
            uiController.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // Drops focus from the page's views on return.
            getView().clearFocus();
        }
        if (uiController != null) {
            uiController.onResume();
        }
    }

    /**
     * Has no effect until the controller exists.
     */
    public void reload() {
        if (uiController != null) {
            uiController.reloadCurrentVideo();
        }
    }

    @Override
    public void onNoVideo() {
        // Reports this page's number only while the host is alive and a listener is set.
        if (getActivity() != null && !getActivity().isFinishing() && listener != null) {
            listener.onVideoFinished(page);
        }
    }

    @Override
    public void onCountdownDone(String tid, int ts) {
        // Same notice rule as onSkip; otherwise the controller's tid and ts go to the verify task.
        if (notice == null || notice.is_police) {
            //no video
            onNoVideo();
            return;
        }
        Bundle data = new Bundle();
        data.putString("tid", tid);
        data.putInt("ts", ts);
        worker.executeNewTask(verifyTask, data, this);
    }

    @Override
    public void onError(String tid, String sid) {
        // Reports the failing video whatever the notice says; the reply becomes the next video.
        Bundle data = new Bundle();
        data.putString("tid", tid);
        data.putString("sid", sid);
        worker.executeNewTask(reportTask, data, this);
    }

    public void setListener(EmbedVideoInterface listener) {
        this.listener = listener;
    }

    @Override
    public void onPlayerReady(@NonNull VideoPlayer youTubePlayer, String url) {
        // The controller is created once. The interval is converted from seconds to milliseconds,
        // so 5 becomes 5000. Without a notice the interval is 0 and skipping is not hidden.
        if (uiController == null) {
            int playInterval = notice != null ? notice.passive_video_interval * 1000 : 0;
            boolean hideSkip = notice != null ? notice.is_police : false;
            uiController = new CustomVideoUIController(getActivity(), this, page, customUiView, youTubePlayer, playerView, playInterval, hideSkip);
            // Subscribes the controller to the player's events.
            youTubePlayer.addListener(uiController);
            // Without a first video in the arguments, the page asks the backend for one.
            if (gigsResponse != null) {
                uiController.loadVideoInfo(gigsResponse);
            } else {
                worker.executeNewTask(initTask, null, this);
            }
        }
    }

    @Override
    public void onPipRequested() {
    }

    /**
     * Implemented by the host to learn which page ran out of videos.
     */
    public interface EmbedVideoInterface {
        void onVideoFinished(int page);
    }
}
