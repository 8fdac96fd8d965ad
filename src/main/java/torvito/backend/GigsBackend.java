/*
 * Maps each gig endpoint to one Backend.call. Backend.params turns the caller's Bundle into form
 * fields. The answer is read as AutoRedirectGigsResponse for page gigs and as YoutubeGigsResponse
 * for video gigs.
 */
package torvito.backend;

import android.content.Context;
import android.os.Bundle;

import torvito.backend.model.AutoRedirectGigsResponse;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.core.Result;

/**
 * Gigs: pages to visit and videos to watch for coins, each verified by the backend.
 */
public class GigsBackend {

    /**
     * The context is not stored and the class has no fields, so one instance can make every call.
     */
    public GigsBackend(Context context) {
    }

    public Result getRedirectPage(Bundle args) {
        return Backend.call(Link.GIGS_REDIRECT_PAGE, Backend.params(args), AutoRedirectGigsResponse.class);
    }

    public Result verifyRedirectPage(Bundle args) {
        return Backend.call(Link.GIGS_REDIRECT_VERIFY, Backend.params(args), AutoRedirectGigsResponse.class);
    }

    /** The data is the page's JSON text. */
    public Result requestUrl(String url) {
        // With null params and a null model, Backend.call returns the Http result without parsing
        // it.
        return Backend.call(url, null, null);
    }

    public Result getVideo(Bundle args) {
        return Backend.call(Link.GIGS_VIDEO, Backend.params(args), YoutubeGigsResponse.class);
    }

    public Result verifyVideo(Bundle args) {
        return Backend.call(Link.GIGS_VIDEO_VERIFY, Backend.params(args), YoutubeGigsResponse.class);
    }

    public Result reportVideo(Bundle args) {
        return Backend.call(Link.GIGS_VIDEO_REPORT, Backend.params(args), YoutubeGigsResponse.class);
    }

    public Result skipVideo(Bundle args) {
        return Backend.call(Link.GIGS_VIDEO_SKIP, Backend.params(args), YoutubeGigsResponse.class);
    }
}
