/*
 * Plain holder for one comment row as CommentAdapter reads it; every field is a String, including
 * the like and dislike counts, which hold decimal numbers that the adapter parses and rewrites
 * after each vote.
 */
package app.com;

public class CommentItem {

    private String name, time, text, likes, dislikes, type, id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * CommentAdapter compares this with "reply" to pick the row layout, so it must be set before
     * the item is shown.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getDislikes() {
        return dislikes;
    }

    public void setDislikes(String dislike) {
        this.dislikes = dislike;
    }
}
