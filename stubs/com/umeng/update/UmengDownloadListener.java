package com.umeng.update;

/** Stand-in for Umeng's download listener type; the stand-in agent downloads nothing. */
public interface UmengDownloadListener {
}
