/*
 * Stand-in for the Kinesis client of aws-android-sdk-kinesis, which no registry here serves: only
 * the members KinesisAnalytics calls. putRecord sends the record as JSON (StreamName, PartitionKey,
 * Data in Base64, as a PutRecord call carries them) to the endpoint named by the system property
 * verifeye.kinesis.endpoint, which the stand-in verification service takes. With no such setting
 * it fails; it never calls an AWS address.
 */
package com.amazonaws.services.kinesis

import com.amazonaws.auth.AWSCredentials
import com.amazonaws.regions.Region
import com.amazonaws.services.kinesis.model.PutRecordRequest
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.json.JSONObject

class AmazonKinesisClient(private val credentials: AWSCredentials) {

    private var region: Region? = null

    fun setRegion(region: Region) {
        this.region = region
    }

    fun putRecord(request: PutRecordRequest) {
        val endpoint = System.getProperty(ENDPOINT_PROPERTY)
            ?: throw IllegalStateException("no Kinesis endpoint: set $ENDPOINT_PROPERTY")
        val data = request.data.duplicate()
        val bytes = ByteArray(data.remaining()).also { data.get(it) }
        val body = JSONObject()
            .put("StreamName", request.streamName)
            .put("PartitionKey", request.partitionKey)
            .put("Data", Base64.getEncoder().encodeToString(bytes))
            .toString().toByteArray(Charsets.UTF_8)
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-amz-json-1.1")
            connection.setRequestProperty("X-Amz-Target", "Kinesis_20131202.PutRecord")
            connection.setRequestProperty("X-Amz-Region", region?.name.orEmpty())
            connection.setRequestProperty("X-Amz-Access-Key", credentials.awsAccessKeyId)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            check(code in 200..299) { "PutRecord failed: HTTP $code" }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val ENDPOINT_PROPERTY = "verifeye.kinesis.endpoint"
    }
}
