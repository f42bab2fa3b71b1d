/*
 * Supplies center and cluster metadata as constants: both getters return an empty string rather
 * than null, whatever the configuration holds.
 */
package com.ai.aif.log4x.message.format.impl;

import com.ai.aif.log4x.message.format.IFetchMetaFields;

import java.util.HashMap;
import java.util.Map;

public class FetchMetaFieldsFromCsfConfImpl implements IFetchMetaFields {

    private static Map<String, Object> propMap = new HashMap<String, Object>(16);


    @Override
    public String getCenter() {
        return "";
    }

    @Override
    public String getCluster() {
        return "";
    }
}
