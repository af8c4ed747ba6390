package app.com;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one post and its subtitle entries. All fields start null and the entry list starts empty.
 */
class PostDetails {

    private String url;
    private String name;
    private String date;
    private String image;
    private String author;

    public String getName() {
        return name;
    }

    private List<SubtitleInfo> entries = new ArrayList<>();

    void addEntry(SubtitleInfo entry) {
        this.entries.add(entry);
    }

    public void setName(String name) {
        this.name = name;
    }

    String getAuthor() {
        return author;
    }

    void setAuthor(String author) {
        this.author = author;
    }
    String getImage() {
        return image;
    }

    void setImage(String image) {
        this.image = image;
    }

    String getDate() {
        return date;
    }

    void setDate(String date) {
        this.date = date;
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up here.
     */
    List<SubtitleInfo> getEntries() {
        return this.entries;
    }
}
