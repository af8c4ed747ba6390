/*
 * Carries one post's fields as strings, filled through setters after the no-argument constructor,
 * for PostAdapter to display and share.
 */
package app.com;

public class PostDetailsItem {

    /**
     * The title and track are shown in the row and joined as "title - track" in the share text.
     */
    private String title;
    private String image;
    private String track;
    /**
     * PostAdapter writes the post id and type to row text views unchanged.
     */
    private String postId;
    private String postType;
    /**
     * Views must parse as a long to be shown grouped, e.g. "2500" as "2,500"; otherwise the row
     * shows the zero text.
     */
    private String views;
    /**
     * Comments and likes go through PersianNumbers.toPersianDigits, and the zero text is shown if
     * that throws.
     */
    private String comments;
    private String likes;
    private String summary;
    private String time;
    /**
     * Read when the share button is tapped, not when the row is bound.
     */
    private String link;

    public PostDetailsItem() {
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTrack() {
        return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

}
