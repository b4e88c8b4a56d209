package org.cocos2dx.cpp;

/** Range probe result: whether the server honours Range, and the file's total size. */
public class RangeProbeResult {
    public boolean rangeSupported;
    public long totalSize;
}
