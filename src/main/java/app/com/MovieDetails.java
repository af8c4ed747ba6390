/*
 * Carries one movie's fields as strings, set one by one after the no-argument constructor, for
 * MovieAdapter to display and share.
 */
package app.com;

public class MovieDetails {

    /**
     * Shown in the row and sent to SingleMovie as the "jid" extra.
     */
    private String id;
    /**
     * MovieAdapter URL-decodes the name, rating and description twice when it shows them, so these
     * may be stored encoded.
     */
    private String name;
    private String image;
    private String rating;
    private String description;
    /**
     * Appended to the share text.
     */
    private String link;
    /**
     * MovieAdapter sets the three counts as row text exactly as stored.
     */
    private String viewCount;
    private String commentCount;
    private String likeCount;
    /**
     * MovieAdapter shows ic_true when this or dubbed is exactly "0" and ic_false otherwise; both
     * must be non-null when a row is bound, since equals is called on them.
     */
    private String subtitle;
    private String dubbed;

    public MovieDetails() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(String likeCount) {
        this.likeCount = likeCount;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDubbed() {
        return dubbed;
    }

    public void setDubbed(String dubbed) {
        this.dubbed = dubbed;
    }
}
