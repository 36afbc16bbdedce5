/*
 * Stand-in for the Qualator SDK's JSONRPCException, which no package registry serves: a JSON-RPC
 * error answer of the delegator proxy, with the error's message.
 */
package com.qualator.core.protocol;

public class JSONRPCException extends Exception {

    public JSONRPCException(String message) {
        super(message);
    }

}
