/*
 * Stand-in for PutRecordRequest of aws-android-sdk-kinesis (not served here): only the members
 * KinesisAnalytics and the stand-in client use.
 */
package com.amazonaws.services.kinesis.model

import java.nio.ByteBuffer

class PutRecordRequest {
    var streamName: String? = null
        private set
    var partitionKey: String? = null
        private set
    var data: ByteBuffer = ByteBuffer.allocate(0)
        private set

    fun withStreamName(streamName: String): PutRecordRequest = apply { this.streamName = streamName }

    fun withPartitionKey(partitionKey: String): PutRecordRequest = apply { this.partitionKey = partitionKey }

    fun withData(data: ByteBuffer): PutRecordRequest = apply { this.data = data }
}
