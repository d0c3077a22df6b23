/*
 * Key names for the parameters passed to the data sampling form and for the map it returns.
 */
package kd.isc.iscx.formplugin.mock;

/**
 * 数据采样相关常量
 */
public interface MockTestConst {

    /**
     * hasMore：采样数据源超过5条数据时为true
     * isMultipleWithInput：是否为批量（多条）入参
     */
    String HASMORE = "hasMore";
    String ISMULTIPLE = "isMultipleWithInput";
    String INPUT_RES_ID = "inputResId";
}
