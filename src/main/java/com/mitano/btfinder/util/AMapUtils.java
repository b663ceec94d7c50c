package com.mitano.btfinder.util;

/**
 * 地图相关的工具类
 */
public class AMapUtils {
}
