/*
 * Stand-in for the Facebook SDK 3 Response (see Session): the answer to a Request.
 */
package com.facebook;

public class Response {
}
