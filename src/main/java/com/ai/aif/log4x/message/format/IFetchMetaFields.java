/*
 * Contract for fetching the data center and cluster values. The built-in default returns empty
 * strings for both, and it is the factory's fallback.
 */
package com.ai.aif.log4x.message.format;

public interface IFetchMetaFields {

    public static IFetchMetaFields DEFAULT_FETCH_META_FIELDS_IMPL = new IFetchMetaFields() {
        @Override
        public String getCenter() {
            return "";
        }

        @Override
        public String getCluster() {
            return "";
        }
    };

    /**
     * 获取数据中心
     *
     * @return 数据中心属性值
     */
    String getCenter();

    /**
     * 获取集群
     *
     * @return 集群属性值
     */
    String getCluster();
}
