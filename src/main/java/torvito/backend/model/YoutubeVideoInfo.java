/*
 * Video or page details; also nested in AutoRedirectGigsResponse as page_info.
 */
package torvito.backend.model;

public class YoutubeVideoInfo {
    public String id;
    public String url;
    public String ourl;
    public int min_watch_time;
    public int max_error_time;
}
