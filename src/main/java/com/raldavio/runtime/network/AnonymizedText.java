/*
 * Walks the text one code point at a time, so a character stored as a surrogate pair gives a
 * single output symbol. Each code point is mapped to a class symbol, dropped, or copied as is. The
 * result is never longer than the input.
 */
package com.raldavio.runtime.network;

/**
 * Free text in a form that never leaves the device as is: only its shape is kept. Each upper-case
 * letter becomes 'A', any other letter 'a', each digit '0' and each white space ' '; combining
 * marks are dropped, and other characters (punctuation, symbols) stay. "Call Bob at 555-1234!"
 * gives "Aaaa Aaa aa 000-0000!". The same text always gives the same result; null gives null.
 */
public class AnonymizedText {
    public static String anonymize(CharSequence text) {
        if (text == null) return null;
        String s = text.toString();
        StringBuilder shape = new StringBuilder(s.length());
        // The index moves by Character.charCount, which is 2 for a supplementary code point.
        // Indexing by char would split such pairs.
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            i += Character.charCount(c);
            if (Character.isLetter(c)) {
                // Title-case letters such as 'ǅ' count as upper case.
                shape.append(Character.isUpperCase(c) || Character.isTitleCase(c) ? 'A' : 'a');
            } else if (Character.isDigit(c)) {
                shape.append('0');
            } else if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                shape.append(' ');
            } else if (isMark(c)) {
                // A combining mark belongs to the letter before it, which is already counted.
            } else {
                shape.appendCodePoint(c);
            }
        }
        return shape.toString();
    }

    private static boolean isMark(int c) {
        int type = Character.getType(c);
        return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }
}
