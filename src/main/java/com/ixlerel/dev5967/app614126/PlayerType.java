/*
 * Lists the ways the player can reach its tracks; only one exists.
 */
package com.ixlerel.dev5967.app614126;

/**
 * How the player reaches its tracks. Its ordinal is what the PLAYER_TYPE extra carries: STREAM,
 * 0, plays each track from its source.
 */
public enum PlayerType {
    STREAM
}
