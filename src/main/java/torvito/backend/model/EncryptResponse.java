/*
 * The answer Gson reads from a game link: a success flag and a callback.
 */
package torvito.backend.model;

public class EncryptResponse {
    public boolean success;
    public String callback;
}
