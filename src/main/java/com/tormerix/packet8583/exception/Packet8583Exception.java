/*
 * Unchecked exception for 8583 message handling errors that carries only a message.
 */
package com.tormerix.packet8583.exception;

/**
 * DESCRIPTION:8583报文操作异常
 */
public class Packet8583Exception extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public Packet8583Exception(String message) {
        super(message);
    }
}
