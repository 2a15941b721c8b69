/*
 * Checks two listener paths: choosing an item from a MaterialAutoCompleteTextView dropdown, and a
 * PlayerImpl media-item transition fanning out to its registered listeners.
 */
package app.ui.listeners

import android.app.Activity
import android.os.Looper.getMainLooper
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import player.MediaEntry
import player.PlayerImpl

@RunWith(RobolectricTestRunner::class)
class DropdownAndPlayerTest {
    @Test
    fun dropdownChoiceSetsTextForwardsClickAndCloses() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = MaterialAutoCompleteTextView(a).also { a.setContentView(it) }
        field.setAdapter(ArrayAdapter(a, android.R.layout.simple_list_item_1, listOf("red", "green", "blue")))
        val clicks = mutableListOf<Int>()
        field.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ -> clicks += pos }
        // Each pass pairs a click position with the text the field must then show. Position 1 must
        // give green, and -1, after row 2 was selected, must give blue. The listener must record 1
        // then 2, and the list must be closed after each pass.
        for ((click, chosen) in listOf(1 to "green", -1 to "blue")) {
            field.showDropDown()
            shadowOf(getMainLooper()).idle() // lays the list out, so it can take a selection
            field.d.setSelection(2)
            shadowOf(getMainLooper()).idle()
            field.d.performItemClick(click)
            assertEquals(chosen, field.text.toString())
            assertFalse(field.d.isShowing)
        }
        assertEquals(listOf(1, 2), clicks)
    }

    @Test
    fun mediaItemTransitionReachesEveryListener() {
        val player = PlayerImpl()
        val got = mutableListOf<Pair<MediaEntry, Int>>()
        // Two listeners are registered so the test can show that one transition reaches each of
        // them, in order, with the same entry and reason.
        repeat(2) { player.addListener { entry, reason -> got += entry to reason } }
        val entry = MediaEntry()
        player.transitionTo(entry, 2)
        assertEquals(listOf(entry to 2, entry to 2), got)
    }
}
