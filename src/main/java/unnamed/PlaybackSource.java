package unnamed;

/** A media source being played; its duration may change while it loads. */
public final class PlaybackSource {
    public volatile long durationUs;
}
