package unnamed;

/** The platform's implementation, picked by PlatformAdapter. */
public interface PlatformImpl {
}
