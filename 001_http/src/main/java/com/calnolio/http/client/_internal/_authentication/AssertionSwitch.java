package com.calnolio.http.client._internal._authentication;

/**
 * Holds whether assertions are disabled for {@link Authenticator}.
 */
class AssertionSwitch {
    /**
     * True when assertions are disabled for the Authenticator class at load time.
     */
    static final boolean assertionsOff =  !Authenticator.class.desiredAssertionStatus();
}
