/*
 * Holds one search result as plain strings, filled through setters and read by SearchAdapter when
 * a row is bound. Counts, rating and ids stay strings; the adapter parses only the view count and
 * shows the rest as given.
 */
package app.com;

public class SearchItem {

        private String thumbnailUrl;
        /**
         * For subject rows this is decoded twice with URLDecoder before display; for media rows it
         * is shown as is and placed in the share text.
         */
        private String title;
        /**
         * Only "music", "movie" and "subject" select a row layout in SearchAdapter.
         */
        private String type;
        private String postId;
        private String track;
        /**
         * Must hold a plain decimal integer, because SearchAdapter passes it to Long.valueOf; a
         * value like "1,200" throws there.
         */
        private String viewCount;
        private String commentCount;
        private String likeCount;
        /**
         * Movie rows show this in the time slot instead of the time.
         */
        private String description;
        /**
         * Shown after a fixed label in the track slot of movie rows.
         */
        private String rating;
        /**
         * Appended as the last line of the text shared from a row.
         */
        private String shareText;
        private String postType;
        private String link;
        /**
         * Shown only on music rows; movie rows show the description in its place.
         */
        private String time;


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

        public String getTrack() {
            return track;
        }

        public void setTrack(String track) {
            this.track = track;
        }

        public String getPostId() {
            return postId;
        }

        public void setPostType(String postType) {
           this.postType = postType;
        }
        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public void setPostId(String postId) {
            this.postId = postId;
        }
        public String getShareText() {
            return shareText;
        }

        public void setLink(String link) {
            this.link = link;
        }
        public String getType() {
            return type;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }

        public String getViewCount() {
        return viewCount;
    }

        public String getRating() {
            return rating;
        }

        public void setRating(String rating) {
            this.rating = rating;
        }

        public String getCommentCount() {
        return commentCount;
    }

        public String getDescription() {
        return description;
    }

        public void setDescription(String description) {
        this.description = description;
    }

        public String getLikeCount() {
        return likeCount;
    }

        public void setShareText(String shareText) {
            this.shareText = shareText;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setViewCount(String viewCount) {
            this.viewCount = viewCount;
        }

        public void setCommentCount(String commentCount) {
            this.commentCount = commentCount;
        }

        public void setLikeCount(String likecount) {
        this.likeCount = likecount;
    }

}
