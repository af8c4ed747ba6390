/*
 * Holds one menu entry's icon resource id, title, description and type code, all fixed at
 * construction; MenuAdapter picks a row layout by the type and matches titles to adjust icon
 * margins.
 */
package app.com;

public class MenuItem {

    private String title;
    private String description;
    private int icon;
    private int type;


    public MenuItem(int icon, String title, String description, int type) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public Integer getIcon() { return icon; }

    public String getDescription() {
        return description;
    }

    public Integer getType() {
        return type;
    }

}
