/*
 * Holds a post's name, url, type, link and label plus a list of SubtitleInfo entries. addEntry
 * appends to the list and getEntries returns the live list itself, so changes made through either
 * one show up in both.
 */
package app.com;

import java.util.ArrayList;
import java.util.List;

class PostDetails {

    private String url;
    private String name;
    private String type;
    private String link;
    private String label;

    public String getName() {
        return name;
    }

    /**
     * Starts empty rather than null; duplicates are kept in the order they were added.
     */
    private List<SubtitleInfo> entries = new ArrayList<>();

    void addEntry(SubtitleInfo entry) {
        this.entries.add(entry);
    }

    public void setName(String name) {
        this.name = name;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }
    String getLink() {
        return link;
    }

    void setLink(String link) {
        this.link = link;
    }

    String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    List<SubtitleInfo> getEntries() {
        return this.entries;
    }
}
