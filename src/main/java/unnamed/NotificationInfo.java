package unnamed;

/** The title, body and image of a push message's notification part. */
public final class NotificationInfo {
    public final String title;
    public final String body;
    public final String imageUrl;

    public NotificationInfo(BundleParser parser) {
        this.title = parser.getString("title");
        this.body = parser.getString("body");
        this.imageUrl = parser.getString("image");
    }
}
