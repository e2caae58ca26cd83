/*
 * Each check is a whole-string regex match, and null gives false.
 */
package com.taltavel.luckbaby.utils;

import java.util.regex.Pattern;

public class PhoneNumberUtils {

    // 大陆手机号: 1 开头, 第二位 3-9, 共 11 位
    private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isPhone(String number) {
        return number != null && PHONE.matcher(number).matches();
    }

    public static boolean isEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
