/*
 * Stand-in for the Facebook SDK 3 GraphUser (see com.facebook.Session): the members the app reads.
 */
package com.facebook.model;

import java.util.Map;

public interface GraphUser {

    String getName();

    String getUsername();

    Map<String, Object> asMap();
}
