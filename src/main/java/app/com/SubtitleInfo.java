package app.com;

/**
 * Plain holder of string fields with no validation. The no-argument constructor is
 * package-private, so only classes in app.com can create one.
 */
public class SubtitleInfo {

    private String url, lang, title, name, quality, year, author;

    SubtitleInfo() {
    }

    public String getName() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    String getYear() {
        return year;
    }

    void setYear(String year) {
        this.year = year;
    }

    String getName2() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getQuality() {
        return quality;
    }

    void setQuality(String quality) {
        this.quality = quality;
    }

    String getTitle() {
        return this.lang;
    }

    void setTitle2(String title) {
        this.lang = title;
    }

    String getAuthor() {
        return author;
    }

    void setAuthor(String lang) {
        this.author = lang;
    }

    String getUrl() {
        return this.url;
    }

    void setUrl(String url) {
        this.url = url;
    }
}
