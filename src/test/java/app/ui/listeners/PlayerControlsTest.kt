/*
 * Tests the settings window and overflow buttons of StyledPlayerControlView against a PlayerImpl.
 * The init block seeds the track parameters with overrides for a and t and disables track types 1
 * and 3, so each test can see which of these a settings choice clears. clickRow always reopens the
 * window through the settings button before clicking the given rows. shownRow reads the first row
 * of whatever the window currently shows.
 */
package app.ui.listeners

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.exoplayer2.ui.R
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import player.PlayerImpl
import tracks.TrackParameters
import tracks.TrackParametersBuilder

@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    private val player = PlayerImpl()
    private val view = Robolectric.buildActivity(Activity::class.java).setup().get().let { a ->
        StyledPlayerControlView(a).also { a.setContentView(it); it.R_3 = player }
    }

    init {
        val b = TrackParametersBuilder(player.trackParameters)
        b.overrides.putAll(mapOf("a" to 1, "t" to 3))
        b.disabledTrackTypes.addAll(listOf(1, 3))
        // Assigning the built parameters back is what makes the seeded overrides and disabled
        // types visible through player.trackParameters.
        player.trackParameters = TrackParameters(b)
    }

    /** Opens the settings window with the settings button, then clicks each row in turn in what it shows. */
    private fun clickRow(vararg rows: Int) {
        view.settingsButton.performClick()
        assertTrue(view.o0.isShowing)
        for (row in rows) (view.o0.contentView as ViewGroup).getChildAt(row).performClick()
    }

    private fun shownRow() = ((view.o0.contentView as ViewGroup).getChildAt(0) as TextView).text

    @Test
    fun settingsRowsOpenSubSettingsOrClose() {
        clickRow(0)
        assertEquals("Off", shownRow())
        clickRow(1)
        assertEquals("Auto", shownRow())
        clickRow(2)
        assertFalse(view.o0.isShowing)
    }

    @Test
    fun audioAutoClearsAudioOverridesAndCloses() {
        // Row 1 then row 0 picks Auto for audio: the a override and disabled type 1 must go, while
        // the t entries stay.
        clickRow(1, 0)
        val p = player.trackParameters
        assertEquals(mapOf("t" to 3), p.overrides)
        assertEquals(setOf(3), p.disabledTrackTypes)
        assertEquals("Auto", view.m0.i[1])
        assertFalse(view.o0.isShowing)
    }

    @Test
    fun textOffClearsTextOverridesAndIgnoresFlags() {
        // Row 0 then row 0 picks Off for text: the t override must go and
        // ignoredTextSelectionFlags must become -3, while the a override stays.
        clickRow(0, 0)
        val p = player.trackParameters
        assertEquals(mapOf("a" to 1), p.overrides)
        assertEquals(-3, p.ignoredTextSelectionFlags)
        assertFalse(view.o0.isShowing)
    }

    @Test
    fun overflowButtonsStartTheirAnimations() {
        view.findViewById<View>(R.id.exo_overflow_show).performClick()
        assertTrue(view.overflowManager.q.isStarted)
        view.findViewById<View>(R.id.exo_overflow_hide).performClick()
        assertTrue(view.overflowManager.r.isStarted)
        assertFalse(view.overflowManager.q.isStarted)
    }
}
