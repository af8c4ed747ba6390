/*
 * Holds a subtitle's name, URL and language as plain strings; SubtitleAdapter shows all three in
 * one row, and nothing here checks or defaults them.
 */
package app.com;

public class Subtitle {
    private String name;
    private String url;
    private String lang;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
