package com.zenrino.platysensaws.mobile

import com.amazonaws.Request
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.services.s3.AmazonS3Client
import java.net.URI

class FixedS3Clientt(credentialsProvider: AWSCredentialsProvider): AmazonS3Client(credentialsProvider) {


    var credentialsProvider: AWSCredentialsProvider = credentialsProvider


    override fun resolveRequestEndpoint(request: Request<*>?, bucketName: String?, key: String?, endpoint: URI?) {
        super.resolveRequestEndpoint(request, bucketName, key, endpoint)
        // Runs after super so its resource path replaces the one super set. A null key sets the
        // path to null, and "/a" becomes "//a".
        request?.resourcePath= getHostStyleResourcePath(key)
    }

    // A key that already starts with "/" gets one more leading slash; any other key is used as is.
    private fun getHostStyleResourcePath(key: String?): String? {
        return if (key != null && key.startsWith("/")) "/$key" else key
    }
}
