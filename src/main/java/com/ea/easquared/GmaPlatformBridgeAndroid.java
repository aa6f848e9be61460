/*
 * Declares an empty public class with no fields or methods.
 */
package com.ea.easquared;

public class GmaPlatformBridgeAndroid {

}
