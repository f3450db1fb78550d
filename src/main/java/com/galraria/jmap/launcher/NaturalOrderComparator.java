/*
 * Orders any two objects by their toString text, one character at a time, except where both sides
 * reach a digit run at the same time; then the whole runs are compared by numeric value using
 * string length and text, so runs of any length never overflow.
 */
package com.galraria.jmap.launcher;

import java.util.Comparator;

/**
 * Compares the text of two objects, with runs of digits compared by their value: "App 2" before "App 10".
 */
public class NaturalOrderComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        // A null argument throws NullPointerException here, because toString is called directly.
        String s1 = o1.toString();
        String s2 = o2.toString();
        int i1 = 0;
        int i2 = 0;
        while (i1 < s1.length() && i2 < s2.length()) {
            char c1 = s1.charAt(i1);
            char c2 = s2.charAt(i2);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int end1 = endOfDigits(s1, i1);
                int end2 = endOfDigits(s2, i2);
                // Strips leading zeros but keeps the last character: "007" becomes "7" and "000"
                // becomes "0". Runs that differ only in zeros therefore compare equal, and the
                // text after them decides: "009a" against "9b" comes down to 'a' against 'b'.
                String digits1 = s1.substring(i1, end1).replaceFirst("^0+(?=.)", "");
                String digits2 = s2.substring(i2, end2).replaceFirst("^0+(?=.)", "");
                // With zeros gone, a longer run is the larger number: "10" (length 2) against "9"
                // (length 1) gives 1. Runs of equal length compare lexically, which matches
                // numeric order for digits.
                int result = digits1.length() != digits2.length() ? digits1.length() - digits2.length() : digits1.compareTo(digits2);
                if (result != 0) {
                    return result;
                }
                i1 = end1;
                i2 = end2;
            } else {
                if (c1 != c2) {
                    // The raw char difference is used, so ordering follows UTF-16 code units:
                    // uppercase before lowercase, and accented letters after 'z'.
                    return c1 - c2;
                }
                i1++;
                i2++;
            }
        }
        // One string ran out first. Comparing the counts of characters left puts the shorter one
        // first: "App" against "App 2" stops with 0 against 2 left and returns -2.
        return (s1.length() - i1) - (s2.length() - i2);
    }

    private static int endOfDigits(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

}
