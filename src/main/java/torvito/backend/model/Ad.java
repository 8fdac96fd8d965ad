/*
 * One offer Gson reads into an Ad[]; gems stays null when absent.
 */
package torvito.backend.model;

public class Ad {
    public String icon;
    public String title;
    public String link;
    public int coins;
    public Integer gems;
}
