/*
 * Checks typed text against fixed patterns.
 */
package me.solrelor.util;

import java.util.regex.Pattern;

/**
 * Format checks for what the user types.
 */
public class CheckStringUtil {

    /** A mainland mobile number: 11 digits, 1 then 3 to 9 then nine more digits. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isRightPhoneNum(String phoneNum) {
        // Null gives false. The match must cover the whole text, so an eleven-digit number
        // starting 12 fails.
        return phoneNum != null && MOBILE.matcher(phoneNum).matches();
    }
}
