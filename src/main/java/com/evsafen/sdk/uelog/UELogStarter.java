/*
 * start has an empty body, so calling it has no effect.
 */
package com.evsafen.sdk.uelog;

public class UELogStarter {
    public static void start() {
    }
}
