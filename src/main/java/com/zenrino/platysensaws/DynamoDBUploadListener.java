/*
 * Callback reporting that a DynamoDB upload finished or failed with error text.
 */
package com.zenrino.platysensaws;

public interface DynamoDBUploadListener {

    void uploadFinish();
    void uploadError(String err);
}
