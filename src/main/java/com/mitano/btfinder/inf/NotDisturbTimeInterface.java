/*
 * Callback contract receiving a chosen quiet period, in milliseconds, from a dialog.
 */
package com.mitano.btfinder.inf;

public interface NotDisturbTimeInterface {
    public void setNotDisturbTime(final long t);
}
