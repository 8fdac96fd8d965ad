/*
 * Gson reads this answer for each GigsBackend video call: get, verify, report and skip.
 */
package torvito.backend.model;

public class YoutubeGigsResponse {
    public boolean success;
    public String gid;
    public int ts;
    public int coin;
    public boolean continuous;
    public boolean enable_touch;
    public String video_type;
    public String video_html;
    public YoutubeVideoInfo video_info;
}
