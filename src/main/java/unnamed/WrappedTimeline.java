/*
 * Wraps a timeline through its base class and overrides only the duration, reading the source's
 * durationUs field on every call.
 */
package unnamed;

public final class WrappedTimeline extends BaseTimeline {
    public final PlaybackSource source;

    public WrappedTimeline(PlaybackSource source, Timeline timeline) {
        super(timeline);
        this.source = source;
    }

    @Override
    public final long getDurationUs() {
        return this.source.durationUs;
    }
}
