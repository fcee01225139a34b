package unnamed;

/** The environment the encoding tables are made for. */
public enum Environment {
    DEFAULT
}
