package org.cocos2dx.cpp;

/** Range probe result: whether the server honours Range, and the file's total size. */
public class n_2 {
    public boolean a;
    public long b;
}
