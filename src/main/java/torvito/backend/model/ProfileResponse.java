/*
 * The profile answer; ProfileBackend parses the string id as an int.
 */
package torvito.backend.model;

public class ProfileResponse {
    public Profile profile;
    public String tos;

    public static class Profile {
        public String id;
        public String coin;
        public String gems;
    }
}
