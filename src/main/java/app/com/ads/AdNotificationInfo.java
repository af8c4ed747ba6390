/*
 * Holds the fields of one notification ad and passes them between components inside a Parcel. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them: eight
 * strings, four booleans as bytes, then the package name. A field added to one of these two
 * methods must be added at the same place in the other. CREATOR rebuilds instances from that
 * Parcel, and the other members get and set single fields.
 */
package app.com.ads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One notification ad as NotificationAds reads it from the server. It travels to
 * OnNotificationAdsClicked inside the click intent, so it is Parcelable.
 */
public class AdNotificationInfo implements Parcelable {

    private String id;
    private String kind;
    private String link;
    private String imageUrl;
    private String subject;
    private String comment;
    private String extraComment;
    private String openWith;
    private boolean canClose;
    private boolean vibrate;
    private boolean sound;
    private boolean checkAppInstalling;
    private String appPackageName;

    /**
     * Used when filling by setters, and every field stays null or false until set.
     */
    public AdNotificationInfo() {
    }

    /**
     * Outside the package an instance is rebuilt through CREATOR, which calls this.
     */
    protected AdNotificationInfo(Parcel in) {
        id = in.readString();
        kind = in.readString();
        link = in.readString();
        imageUrl = in.readString();
        subject = in.readString();
        comment = in.readString();
        extraComment = in.readString();
        openWith = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 written for each boolean.
        canClose = in.readByte() != 0;
        vibrate = in.readByte() != 0;
        sound = in.readByte() != 0;
        checkAppInstalling = in.readByte() != 0;
        appPackageName = in.readString();
    }

    /**
     * Android looks up this static field by name to unparcel the type, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<AdNotificationInfo> CREATOR = new Creator<AdNotificationInfo>() {
        @Override
        public AdNotificationInfo createFromParcel(Parcel in) {
            return new AdNotificationInfo(in);
        }

        @Override
        public AdNotificationInfo[] newArray(int size) {
            // Returns an array of nulls of the given size.
            return new AdNotificationInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no special objects such as file descriptors are among the contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(kind);
        dest.writeString(link);
        dest.writeString(imageUrl);
        dest.writeString(subject);
        dest.writeString(comment);
        dest.writeString(extraComment);
        dest.writeString(openWith);
        // Parcel has no boolean writer used here, so each flag goes out as one byte: 1 for true, 0
        // for false.
        dest.writeByte((byte) (canClose ? 1 : 0));
        dest.writeByte((byte) (vibrate ? 1 : 0));
        dest.writeByte((byte) (sound ? 1 : 0));
        dest.writeByte((byte) (checkAppInstalling ? 1 : 0));
        // Written last, so it is also read last in the Parcel constructor.
        dest.writeString(appPackageName);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getExtraComment() {
        return extraComment;
    }

    public void setExtraComment(String extraComment) {
        this.extraComment = extraComment;
    }

    public String getOpenWith() {
        return openWith;
    }

    public void setOpenWith(String openWith) {
        this.openWith = openWith;
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isCheckAppInstalling() {
        return checkAppInstalling;
    }

    public void setCheckAppInstalling(boolean checkAppInstalling) {
        this.checkAppInstalling = checkAppInstalling;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
        this.appPackageName = appPackageName;
    }

    /**
     * The notification's title text: the ad's subject.
     */
    public String getNotificationText() {
        // Returns the same field as getSubject, so setSubject changes both.
        return subject;
    }
}
