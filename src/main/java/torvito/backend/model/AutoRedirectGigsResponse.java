/*
 * The answer to a redirect-page gig; Gson fills the fields by their JSON names.
 */
package torvito.backend.model;

public class AutoRedirectGigsResponse {
    public boolean success;
    public String gid;
    public int ts;
    public YoutubeVideoInfo page_info;
}
