/*
 * Callback for a DynamoDB download: table name with loaded rows, or error text.
 */
package com.zenrino.platysensaws;

import java.util.List;

public interface DynamoDBDownloadListener {
    void dbDownloadFinish(String tableName,List<Object> tableList);
    void dbDownloadError(String err);

}
