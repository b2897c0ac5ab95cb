/*
 * Callback receiving the result string of a finished AWS HTTP operation.
 */
package com.zenrino.platysensaws.nosql;

public interface AWSHTTPOperationListener {
    void AWSHTTPOperationListenerDone(String result);

}
