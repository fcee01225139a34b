package unnamed;

/** Where an activity sends its events; the host side hands it in. */
public interface EventSink {
    void emit(String event, Object data, Object extra);
}
