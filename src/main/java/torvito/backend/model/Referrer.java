/*
 * Plain holder of a name string and an avatar string.
 */
package torvito.backend.model;

public class Referrer {
    public String name;
    public String avatar;
}
