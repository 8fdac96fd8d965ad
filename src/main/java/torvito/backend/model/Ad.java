package torvito.backend.model;

public class Ad {
    public String icon;
    public String title;
    public int coins;
    public Integer gems;
}
