/*
 * Orders objects by their toString text in natural order, comparing runs of digits by numeric
 * value so "file2" comes before "file10". compare walks both strings, skipping spaces and zeros,
 * passes digit runs to compareRight and otherwise compares characters one by one. charAt returns 0
 * past the end of a string, which both methods use as the end marker.
 */
package fr.obderia.playmusic.helper;

import java.util.Comparator;

@SuppressWarnings("NullableProblems")
public class NaturalOrderComparator<T> implements Comparator<T> {

    /**
     * A longer digit run wins; for equal lengths the first differing digit decides through bias.
     * For "123" against "45": '1' < '4' sets bias -1, '2' against '5' keeps it, then '3' meets the
     * end of "45", so +1 is returned.
     */
    int compareRight(String a, String b) {
        int bias = 0;
        int ia = 0;
        int ib = 0;

        for (; ; ia++, ib++) {
            char ca = charAt(a, ia);
            char cb = charAt(b, ib);

            if (!Character.isDigit(ca) && !Character.isDigit(cb)) {
                return bias;
            } else if (!Character.isDigit(ca)) {
                return -1;
            } else if (!Character.isDigit(cb)) {
                return +1;
            } else if (ca < cb) {
                if (bias == 0) {
                    bias = -1;
                }
            } else if (ca > cb) {
                if (bias == 0)
                    bias = +1;
            } else if (ca == 0 && cb == 0) {
                return bias;
            }
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        String a = o1.toString();
        String b = o2.toString();

        int ia = 0, ib = 0;
        int nza = 0, nzb = 0;
        char ca, cb;
        int result;

        while (true) {
            // Only count the number of zeroes leading the last number
            // compared
            nza = nzb = 0;

            ca = charAt(a, ia);
            cb = charAt(b, ib);

            // skip over leading spaces or zeros
            while (Character.isSpaceChar(ca) || ca == '0') {
                if (ca == '0') {
                    nza++;
                } else {
                    // Only count consecutive zeroes
                    nza = 0;
                }
                ca = charAt(a, ++ia);
            }

            while (Character.isSpaceChar(cb) || cb == '0') {
                if (cb == '0') {
                    nzb++;
                } else {
                    // Only count consecutive zeroes
                    nzb = 0;
                }
                cb = charAt(b, ++ib);
            }

            // Process run of digits
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                result = compareRight(a.substring(ia), b.substring(ib));
                if (result != 0) {
                    return result;
                }
            }

            if (ca == 0 && cb == 0) {
                // The strings compare the same.  Perhaps the caller
                // will want to call strcmp to break the tie.
                return nza - nzb;
            }

            if (ca < cb) {
                return -1;
            } else if (ca > cb) {
                return +1;
            }

            ++ia;
            ++ib;
        }
    }


    /**
     * The 0 character is neither a digit nor a space, so it stops both skip loops and
     * compareRight.
     */
    static char charAt(String s, int i) {
        if (i >= s.length()) {
            return 0;
        } else {
            return s.charAt(i);
        }
    }
}
