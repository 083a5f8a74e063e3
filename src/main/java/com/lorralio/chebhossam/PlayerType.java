/*
 * Names the kinds of player; STREAM is the only one.
 */
package com.lorralio.chebhossam;

public enum PlayerType {
    STREAM
}
