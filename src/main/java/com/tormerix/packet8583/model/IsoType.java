/*
 * Field codings: fixed length, LL- and LLL-prefixed variable lengths, and bitmapped child groups.
 */
package com.tormerix.packet8583.model;

/**
 * DESCRIPTION:8583域类型，名字与packet8583.xml中type属性一致
 */
public enum IsoType {
    BINARY, CHAR, NUMERIC, LLVAR, LLLVAR, LLVAR_NUMERIC, LLLVAR_NUMERIC,
    LLBINARY, LLLBINARY, LLTRACK, LLLTRACK, BITMAPCHILD
}
