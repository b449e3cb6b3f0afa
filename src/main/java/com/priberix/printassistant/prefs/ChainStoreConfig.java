/*
 * Stores an integer under "is_wumart" in the default "bee_shp" file; isChainStore reads it back,
 * and returns 0 when it is unset.
 */
package com.priberix.printassistant.prefs;

public class ChainStoreConfig extends BaseSharedPrefs {

    public void setChainStore(int count) {
        putInt("is_wumart", count);
    }


    public int isChainStore() {
        return getInt("is_wumart", 0);
    }
}
