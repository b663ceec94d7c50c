/*
 * Empty public class with no fields or methods; it holds no request data.
 */
package com.mitano.btfinder.net.http;

public class BasePostRequest {

}
