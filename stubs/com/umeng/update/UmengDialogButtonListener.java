package com.umeng.update;

/** Stand-in for Umeng's update dialog listener type; the stand-in agent shows no dialog. */
public interface UmengDialogButtonListener {
}
