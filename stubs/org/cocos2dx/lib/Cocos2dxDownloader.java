/*
 * Stand-in for the Cocos2d-x engine's downloader: nothing here uses it, so warming its HTTP client does nothing.
 */
package org.cocos2dx.lib;

public class Cocos2dxDownloader {
    public static void prewarmHttpClient() {
    }
}
