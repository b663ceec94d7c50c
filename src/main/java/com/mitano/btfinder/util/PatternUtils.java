/*
 * Regex checks for a mobile number and for an account-style string, each compiling its pattern on
 * every call and needing a full match.
 */
package com.mitano.btfinder.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 类注释：格式校验工具类
 */
public class PatternUtils {

    /**
     * 是否是手机号
     *
     * @param phone
     * @return
     */
    public static boolean isPhone(String phone) {
        // 1, then one of 3, 4, 5, 7 or 8, then nine digits, for 11 in all; "13812345678" matches,
        // "12812345678" does not.
        Pattern p = Pattern.compile("^[1][34578]\\d{9}$");// 验证手机号
        Matcher m = p.matcher(phone);
        return m.matches();
    }

    /**
     * 是否只有字母、数字以及_@.
     * 长度在6-20位
     *
     * @param letter
     * @return
     */
    public static boolean isCharacterByLetterOrNumber(String letter) {
        Pattern pt = Pattern.compile("^[a-zA-Z0-9_@\\.]{6,20}$");
        Matcher mt = pt.matcher(letter);
        return mt.matches();
    }

}
