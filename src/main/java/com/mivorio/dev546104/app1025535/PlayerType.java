/*
 * The only way AudioService plays, so the ordinal is always 0.
 */
package com.mivorio.dev546104.app1025535;

/**
 * How AudioService plays; the ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
