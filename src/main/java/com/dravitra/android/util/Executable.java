/*
 * A generic one-argument callback whose execute method may throw the checked exception type Ex
 * chosen by the implementer.
 */
package com.dravitra.android.util;

public interface Executable<Param, Ex extends Throwable> {
    
    void execute(Param pParam) throws Ex;

}
