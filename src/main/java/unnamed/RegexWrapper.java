/*
 * Holds a compiled java.util.regex Pattern; the constructor throws on invalid syntax, and toString
 * returns the pattern's source string.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class RegexWrapper implements Serializable {

    public final Pattern pattern;

    public RegexWrapper(String str) {
        Pattern compiled = Pattern.compile(str);
        this.pattern = compiled;
    }

    @Override
    public final String toString() {
        String str = this.pattern.toString();
        return str;
    }
}
