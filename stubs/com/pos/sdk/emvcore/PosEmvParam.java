package com.pos.sdk.emvcore;

/** Stand-in for the EMV core's terminal parameter record. */
public class PosEmvParam {
}
