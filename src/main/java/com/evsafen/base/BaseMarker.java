/*
 * Empty public class with no fields, methods or behaviour.
 */
package com.evsafen.base;

public class BaseMarker {
}
