/*
 * Resolves center and cluster metadata indirectly: the Log4x config maps the keys "center" and
 * "cluster" to a variable name, and that name is then looked up as a system property or
 * environment variable.
 */
package com.ai.aif.log4x.message.format.impl;

import com.ai.aif.log4x.Log4xManager;
import com.ai.aif.log4x.message.format.IFetchMetaFields;
import com.ai.aif.log4x.util.Strings;

public class FetchMetaFieldsFromEnvImpl implements IFetchMetaFields {

    @Override
    public String getCenter() {
        String varCenterName = Log4xManager.config().envVariablesName().get("center");
        // A blank or absent mapping yields null, not an empty string.
        if (Strings.isNotBlank(varCenterName)) {
            return Strings.getPropertyOrEnv(varCenterName);
        }
        return null;
    }

    @Override
    public String getCluster() {
        String varClusterName = Log4xManager.config().envVariablesName().get("cluster");
        if (Strings.isNotBlank(varClusterName)) {
            return Strings.getPropertyOrEnv(varClusterName);
        }
        return null;
    }
}
