// Stand-in for the Facebook Android SDK (com.facebook.share.model.SharePhotoContent).
package com.facebook.share.model;

public final class SharePhotoContent extends ShareContent {
    private SharePhotoContent() {
    }

    public static final class Builder {
        /**
         * The photo is dropped, so content built here holds none.
         */
        public Builder addPhoto(SharePhoto photo) {
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent();
        }
    }
}
