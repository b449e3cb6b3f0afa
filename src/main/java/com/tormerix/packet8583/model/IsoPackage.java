/*
 * Narrows the inherited deepClone to return IsoPackage; the copy itself is made by
 * IsoPackageChild.
 */
package com.tormerix.packet8583.model;

import java.io.IOException;

/**
 * DESCRIPTION:8583报文域包，按packet8583.xml中的顺序保存各域
 */
public class IsoPackage extends IsoPackageChild {

    private static final long serialVersionUID = 1L;

    @Override
    public IsoPackage deepClone() throws IOException, ClassNotFoundException {
        return (IsoPackage) super.deepClone();
    }
}
