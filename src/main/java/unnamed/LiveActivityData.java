package unnamed;

import org.json.JSONObject;

/** One live-activity event of a channel, as a data message carries it. */
public final class LiveActivityData {
    public final String channelId;
    public final String broadcast;
    public final LiveActivityEvent event;
    public final JSONObject contentState;
    public final String title;
    public final String body;
    public final String sound;
    public final long timestampSeconds;
    public final Long staleDate;
    public final Long dismissalDate;
    public final Double relevanceScore;

    public LiveActivityData(String channelId, String broadcast, LiveActivityEvent event, JSONObject contentState, String title, String body, String sound, long timestampSeconds, Long staleDate, Long dismissalDate, Double relevanceScore) {
        this.channelId = channelId;
        this.broadcast = broadcast;
        this.event = event;
        this.contentState = contentState;
        this.title = title;
        this.body = body;
        this.sound = sound;
        this.timestampSeconds = timestampSeconds;
        this.staleDate = staleDate;
        this.dismissalDate = dismissalDate;
        this.relevanceScore = relevanceScore;
    }
}
