package unnamed;

import java.util.HashMap;

/** String keys to string values, as a push message's data carries them. */
public class DataMap extends HashMap<String, String> {
}
