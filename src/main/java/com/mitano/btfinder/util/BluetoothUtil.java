/*
 * Empty utility class with no members.
 */
package com.mitano.btfinder.util;

public class BluetoothUtil {
}
