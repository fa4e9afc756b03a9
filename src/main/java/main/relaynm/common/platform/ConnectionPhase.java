/*
 * Names connection phases; PLAY is the only one defined.
 */
package main.relaynm.common.platform;

public enum ConnectionPhase {
    PLAY
}
