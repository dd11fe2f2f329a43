// Stand-in for the string-utility library's Validator, compiled into the app under this name.
package lib.text.string.util;

import java.util.ArrayList;
import java.util.List;

public class Validator {

    /** Each substring between an opening delimiter and the next closing one, in order. */
    public static String[] getBetweenStrings(String text, String open, String close) {
        List<String> found = new ArrayList<>();
        int start = text.indexOf(open);
        while (start >= 0) {
            int from = start + open.length();
            int end = text.indexOf(close, from);
            if (end < 0) break;
            found.add(text.substring(from, end));
            start = text.indexOf(open, end + close.length());
        }
        return found.toArray(new String[0]);
    }
}
