package ai.solroria.verifeye

import ai.solroria.verifeye.contract.VerifeyeActivity
import ai.solroria.verifeye.contract.VerifeyeRequest
import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityContractTest : FlowHarness() {

    /**
     * A null request leaves EXTRA_REQUEST out. drive then polls until the activity finishes or its
     * 20 s budget runs out.
     */
    private fun launch(request: VerifeyeRequest?): Activity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), VerifeyeActivity::class.java)
        request?.let { intent.putExtra(VerifeyeActivity.EXTRA_REQUEST, it) }
        val activity = Robolectric.buildActivity(VerifeyeActivity::class.java, intent).setup().get()
        drive { activity.isFinishing }
        return activity
    }

    @Test
    fun completedSessionReturnsItsId() {
        startService()
        val activity = launch(VerifeyeRequest("s1", "token1", headless = true, apiBaseUrlOverride = service.url))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("s1", shadowOf(activity).resultIntent.getStringExtra(VerifeyeActivity.EXTRA_RESULT_SESSION_ID))
        assertEquals("passed", outcome())
    }

    @Test
    fun failedOperationIsReturnedByNameAndAMissingRequestCancels() {
        startService()
        val failed = launch(VerifeyeRequest("s1", "wrong", apiBaseUrlOverride = service.url))
        assertEquals(Activity.RESULT_OK, shadowOf(failed).resultCode)
        assertEquals("InitSession", shadowOf(failed).resultIntent.getStringExtra(VerifeyeActivity.EXTRA_RESULT_ERROR))

        val cancelled = launch(null)
        assertTrue(cancelled.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).resultCode)
    }
}
