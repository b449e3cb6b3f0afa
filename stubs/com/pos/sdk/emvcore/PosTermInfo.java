package com.pos.sdk.emvcore;

/** Stand-in for the EMV core's terminal information record. */
public class PosTermInfo {
}
