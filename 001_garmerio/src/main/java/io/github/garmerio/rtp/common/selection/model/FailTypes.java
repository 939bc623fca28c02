/*
 * Why a teleport or one of its candidate spots failed. The candidate causes (CHUNK_LOAD, UNSAFE)
 * are counted once per rejected spot; the others end a request.
 */
package io.github.garmerio.rtp.common.selection.model;

public enum FailTypes {
    /** The core (selection, sessions) is not started. */
    NOT_LOADED,
    /** The player is not online or not known. */
    OFFLINE,
    /** No region of that name, or none for the player. */
    NO_REGION,
    /** The region's world is not loaded. */
    NO_WORLD,
    /** The player already has a teleport in progress. */
    BUSY,
    /** The player's cooldown has not run out. */
    COOLDOWN,
    /** The player cannot pay the price. */
    PRICE,
    /** A candidate chunk could not be loaded. */
    CHUNK_LOAD,
    /** A candidate column had no safe spot. */
    UNSAFE,
    /** Every allowed attempt failed. */
    MAX_ATTEMPTS,
    /** The request was cancelled (moved, quit, cancelled by a command). */
    CANCELLED,
    /** The platform did not move the player. */
    TELEPORT
}
