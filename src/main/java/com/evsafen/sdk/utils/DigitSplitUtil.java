/*
 * Splits text into (type, substring) pairs of TYPE_TEXT and TYPE_DIGIT segments. A digit segment
 * starts only at two digits in a row, so single digits stay in text. A digit run that ends before
 * text is cut to even length, and its odd last digit joins the following text. Example: "ab123c"
 * gives (TEXT,"ab"), (DIGIT,"12"), (TEXT,"3c").
 */
package com.evsafen.sdk.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * 按数字和非数字将字符串拆分为子段。数字有2位数字连在一起时，也分为连续数字的不同子段
 */
public class DigitSplitUtil {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_DIGIT = 1;

    public static List<Pair<Integer, String>> splitDigits(String text) {
        int fromIndex = 0;
        // The initial space means the first character can never complete a digit pair.
        char lastChar = ' ';
        int currentType = TYPE_TEXT;
        List<Pair<Integer, String>> out = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (currentType == TYPE_TEXT && Character.isDigit(c) && Character.isDigit(lastChar)) {
                // When the text starts with two digits, no empty text segment is emitted.
                if (i - 1 > 0) {
                    out.add(new Pair<>(currentType, text.substring(fromIndex, i - 1)));
                }
                fromIndex = i - 1;
                currentType = TYPE_DIGIT;
            } else if (currentType == TYPE_DIGIT && !Character.isDigit(c)) {
                if ((i - fromIndex) % 2 == 0) {
                    out.add(new Pair<>(currentType, text.substring(fromIndex, i)));
                    fromIndex = i;
                } else {
                    out.add(new Pair<>(currentType, text.substring(fromIndex, i - 1)));
                    fromIndex = i - 1;
                }
                currentType = TYPE_TEXT;
            }
            lastChar = c;
        }
        // A run that ends the string is kept whole even if odd: "a123" gives (TEXT,"a"),
        // (DIGIT,"123"). An empty string gives a single (TEXT,"").
        out.add(new Pair<>(currentType, text.substring(fromIndex)));
        return out;
    }
}
