/*
 * Do-not-disturb check that ignores all settings and state.
 */
package com.mitano.btfinder.util;

public class DisturbUtil {
    /**
     * 是否处于免打扰时间段，当前始终返回false
     */
    public static boolean isNotDisturb() {
        return false;
    }

}
