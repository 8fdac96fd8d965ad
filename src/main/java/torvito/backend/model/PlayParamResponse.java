/*
 * Plain holder of one int t and one String v.
 */
package torvito.backend.model;

public class PlayParamResponse {
    public int t;
    public String v;
}
