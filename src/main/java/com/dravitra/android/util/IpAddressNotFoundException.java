/*
 * A checked exception for a failed device IP lookup. DeviceHelper catches it and omits the
 * device-ip entry. The four constructors mirror Exception's.
 */
package com.dravitra.android.util;

public class IpAddressNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public IpAddressNotFoundException () {
    	super();
    }

    public IpAddressNotFoundException (String pMessage) {
    	super(pMessage);
    }

    public IpAddressNotFoundException(String pDetailMessage, Throwable pThrowable) {
        super(pDetailMessage, pThrowable);
    }

    public IpAddressNotFoundException(Throwable pThrowable) {
        super(pThrowable);
    }
}
