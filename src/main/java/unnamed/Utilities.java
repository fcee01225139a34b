/*
 * Small helpers that build ALPN protocol name lists and tell whether the code runs on Android's
 * runtime.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Protocol;

public final class Utilities {
    private Utilities() {
    }

    /** The ALPN names of the protocols, HTTP/1.0 left out (ALPN has no name for it). */
    public static List<String> protocolNames(List<?> protocols) {
        List<String> names = new ArrayList<>();
        for (Object protocol : protocols) {
            if (protocol != Protocol.HTTP_1_0) {
                // Relies on each entry's toString, which for okhttp's Protocol is its ALPN name;
                // entries that are not Protocol values are added by their toString too.
                names.add(protocol.toString());
            }
        }
        return names;
    }

    /** True on Android's own runtime. */
    public static boolean isPlatformAvailable() {
        // Reads only the java.vm.name property, so a test can switch the answer by setting it.
        return "Dalvik".equals(System.getProperty("java.vm.name"));
    }
}
