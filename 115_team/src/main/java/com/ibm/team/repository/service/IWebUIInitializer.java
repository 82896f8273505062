/*
 * Supplies a JSON object through one method that takes no arguments.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.json.JSONObject;
public interface IWebUIInitializer {

    JSONObject getInitializationData();
}
