package ai.solroria.verifeye

import ai.solroria.verifeye.contract.VerifeyeActivity
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityContractTest {
    @Test
    fun withoutRequestTheActivityIsCancelled() {
        val activity = Robolectric.buildActivity(VerifeyeActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
