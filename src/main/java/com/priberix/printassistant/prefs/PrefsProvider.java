/*
 * Lazily creates one instance per preference type and returns the same object on later calls. Each
 * instance keeps its own cached SharedPreferences handle, so callers share that handle instead of
 * building new wrappers.
 */
package com.priberix.printassistant.prefs;

/**
 * @desc 配置工厂类
 */
public class PrefsProvider {

    private static GlobalConfig globalConfig;
    private static RecordDialogConfig recordDialogConfig;
    private static ChainStoreConfig chainStoreConfig;

    public final static GlobalConfig getGlobalConfig() {
        if (globalConfig == null) {
            globalConfig = new GlobalConfig();
        }
        return globalConfig;
    }


    /**
     * 获取记录dialog状态配置
     * @return RecordDialogConfig
     */
    public final static RecordDialogConfig getRecordDialogConfig() {
        if (recordDialogConfig == null) {
            recordDialogConfig = new RecordDialogConfig();
        }
        return recordDialogConfig;
    }

    /**
     * 获取连锁店版配置
     * @return ChainStoreConfig
     */
    public final static ChainStoreConfig getChainStoreConfig() {
        if (chainStoreConfig == null) {
            chainStoreConfig = new ChainStoreConfig();
        }
        return chainStoreConfig;
    }

}
