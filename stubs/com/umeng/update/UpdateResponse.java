package com.umeng.update;

/** Stand-in for Umeng's update details; the stand-in agent never finds an update, so it passes none. */
public class UpdateResponse {
}
