/*
 * Abstraction for posting a request body to a URL and getting the response text back.
 */
package com.brivono.face;

public interface IFaceCompareNet {
    String post(String url, String params) throws Exception;
}
