/*
 * Plain holder for seven string fields, with a package-private constructor. Only the trackId
 * accessors are public and the rest are package-private. No field is set until its setter is
 * called, so the getter of an unset field returns null.
 */
package app.com;

public class SubtitleInfo {

    private String imageUrl, info, trackId, fileUrl, type, label, artist;

    SubtitleInfo() {
    }

    public String getTrackId() {
        return this.trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    String getFileUrl() {
        return fileUrl;
    }

    void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
    }

    String getInfo() {
        return this.info;
    }

    void setInfo(String info) {
        this.info = info;
    }

    String getArtist() {
        return artist;
    }

    void setArtist(String artist) {
        this.artist = artist;
    }

    String getImageUrl() {
        return this.imageUrl;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
