/*
 * The per-user settings NoticeBackend fetches and caches. Gson fills the fields by their JSON
 * names, and video stays null when the answer has no video object.
 */
package torvito.backend.model;

public class NoticeResponse {
    public String app_key;
    public boolean is_police;
    public boolean is_staff;
    public boolean allow_invite;
    public boolean allow_daily_gem;
    public int passive_video_interval;
    public String[] force_notification_screenshot;
    public Video video;

    public static class Video {
        public boolean enable;
        public int limit;
        public int per_gem;
    }
}
