/*
 * Plain holder for one ad's settings, filled through setters and read by BannerAd and its click
 * listener; it does no checking, so fields stay null, or false for showClose, until set.
 */
package app.com.ads;

public class AdItem {

    private String id;
    private String imageUrl;
    private String type;
    private String link;
    private String action;
    /**
     * Kept as text; BannerAd parses it as milliseconds and treats anything unparsable, or 1000 or
     * less, as no auto-hide.
     */
    private String delay;
    private boolean showClose;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isShowClose() {
        return showClose;
    }
}
