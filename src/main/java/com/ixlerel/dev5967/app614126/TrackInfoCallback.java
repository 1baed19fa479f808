/*
 * Implementers get one TrackInfo per lookup and must be ready for a null argument.
 */
package com.ixlerel.dev5967.app614126;

/**
 * Receives the embedded tags read from a bundled or remote file; null when it has none or can't
 * be read.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
