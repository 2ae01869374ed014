/*
 * Callback the location manager calls after each environment change.
 */
package com.dravitra.api.android;

/**
 * Told when the environment changed and should be sent soon.
 */
public interface Updateable {

    void updateNow();
}
