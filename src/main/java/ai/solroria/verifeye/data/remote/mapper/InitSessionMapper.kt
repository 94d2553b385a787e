package ai.solroria.verifeye.data.remote.mapper

import ai.solroria.verifeye.data.remote.dto.InitSessionResponseDto
import ai.solroria.verifeye.data.remote.dto.KinesisConfigDto
import ai.solroria.verifeye.data.remote.dto.LivenessCheckConfigDto
import ai.solroria.verifeye.domain.model.KinesisCredentials
import ai.solroria.verifeye.domain.model.LivenessConfig
import ai.solroria.verifeye.domain.model.LivenessMode
import ai.solroria.verifeye.domain.model.VerificationSession

internal fun InitSessionResponseDto.toDomain(): VerificationSession {
    // Lowercasing lets "BASIC" or "Basic" match the "basic" check below; a null type stays null,
    // and the lowercased value is what gets stored on the session.
    val normalizedLivenessType = livenessCheckType?.lowercase()

    // A liveness config wins over the type string: type "basic" with a config present gives
    // ADVANCED. A null config with type "basic" gives BASIC, and any other type, or none, gives
    // DISABLED.
    val livenessMode = when {
        livenessCheckConfig != null -> LivenessMode.ADVANCED
        normalizedLivenessType == "basic" -> LivenessMode.BASIC
        else -> LivenessMode.DISABLED
    }

    return VerificationSession(
        verificationSessionId = verificationSessionId,
        sessionToken = sessionToken,
        livenessMode = livenessMode,
        livenessCheckType = normalizedLivenessType,
        livenessSessionId = livenessCheckSessionId,
        accountHash = accountHash,
        livenessConfig = livenessCheckConfig?.toDomain(),
        kinesisCredentials = kinesisConfig?.toDomain()
    )
}

private fun LivenessCheckConfigDto.toDomain(): LivenessConfig {
    return LivenessConfig(
        awsRegion = awsProjectRegion,
        cognitoIdentityPoolId = cognitoIdentityPoolId,
        cognitoRegion = cognitoRegion,
        userPoolsId = userPoolsId,
        userPoolsWebClientId = userPoolsWebClientId
    )
}

private fun KinesisConfigDto.toDomain(): KinesisCredentials {
    return KinesisCredentials(
        streamName = streamName,
        accessKeyId = accessKeyId,
        secretAccessKey = secretAccessKey,
        sessionToken = sessionToken,
        region = region,
        expiration = expiration,
        logicalRegion = logicalRegion,
        domain = domain,
        serverTime = serverTime
    )
}
