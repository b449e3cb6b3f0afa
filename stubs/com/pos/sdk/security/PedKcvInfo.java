package com.pos.sdk.security;

/**
 * Stand-in for the terminal SDK's key check value info: checkMode 0 = no check, 1 = check;
 * checkBuf = length byte, then the check value.
 */
public class PedKcvInfo {
    public int checkMode;
    public byte[] checkBuf;

    public PedKcvInfo() {
    }
}
