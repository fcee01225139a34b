package unnamed;

/** A timeline that wraps another and answers as it does unless a subclass says otherwise. */
public abstract class BaseTimeline implements Timeline {
    public final Timeline timeline;

    protected BaseTimeline(Timeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public long getDurationUs() {
        return timeline.getDurationUs();
    }
}
