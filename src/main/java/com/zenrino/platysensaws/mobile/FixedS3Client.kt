/*
 * Subclasses the S3 client so that, after the base class resolves a request's endpoint, the
 * request's resource path is rebuilt from the object key alone.
 */
package com.zenrino.platysensaws.mobile

import com.amazonaws.Request
import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.services.s3.AmazonS3Client
import java.net.URI

class FixedS3Client(credentialsProvider: AWSCredentialsProvider) : AmazonS3Client(credentialsProvider) {

    var credentialsProvider: AWSCredentialsProvider = credentialsProvider

    public override fun resolveRequestEndpoint(request: Request<*>?,
                                        bucketName: String?,
                                        key: String?,
                                        endpoint: URI?) {
        super.resolveRequestEndpoint(request, bucketName, key, endpoint)

        // Replaces whatever path the base call set, so the bucket is not added to it; a null
        // request is skipped.
        request?.setResourcePath(getHostStyleResourcePath(key))
    }

    // A key that starts with "/" gets one more leading "/" in the resource path.
    private fun getHostStyleResourcePath(key: String?): String? {
        if (key != null && key.startsWith("/")) { return "/$key" }
        else { return key }
    }
}
