/*
 * An example host: it launches VerifeyeActivity for one headless session through the
 * activity-result API and prints the outcome. The session, its token and the service URL come
 * from the launch intent, as a host's backend would hand them over.
 */
package ai.solroria.verifeye.example

import ai.solroria.verifeye.contract.VerifeyeActivity
import ai.solroria.verifeye.contract.VerifeyeRequest
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class ExampleHostActivity : ComponentActivity() {

    private val verification = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        println(
            when {
                result.resultCode != RESULT_OK -> "Verification cancelled"
                data?.hasExtra(VerifeyeActivity.EXTRA_RESULT_SESSION_ID) == true ->
                    "Verification completed: session ${data.getStringExtra(VerifeyeActivity.EXTRA_RESULT_SESSION_ID)}"
                else -> "Verification failed in ${data?.getStringExtra(VerifeyeActivity.EXTRA_RESULT_ERROR)}"
            },
        )
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = VerifeyeRequest(
            sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty(),
            accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN).orEmpty(),
            headless = true,
            apiBaseUrlOverride = intent.getStringExtra(EXTRA_SERVICE_URL),
        )
        verification.launch(Intent(this, VerifeyeActivity::class.java).putExtra(VerifeyeActivity.EXTRA_REQUEST, request))
    }

    companion object {
        const val EXTRA_SESSION_ID = "sessionId"
        const val EXTRA_ACCESS_TOKEN = "accessToken"
        const val EXTRA_SERVICE_URL = "serviceUrl"
    }
}
