package unnamed;

public enum LiveActivityEvent {
    UPDATE,
    END
}
