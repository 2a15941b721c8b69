/*
 * Tests PickerActivity under Robolectric: switching the media folder from the folder popup, and
 * the two outcomes of the permission button. It also checks how PickerActivity and PreviewActivity
 * pad their root view for system-bar insets. padding builds each activity under the given resource
 * qualifiers, so both orientations are checked against the same inset values.
 */
package app.ui.listeners

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dmcbig.mediapicker.PickerActivity
import com.dmcbig.mediapicker.PreviewActivity
import com.dmcbig.mediapicker.entity.Folder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaPickerTest {
    private fun picker() = Robolectric.buildActivity(PickerActivity::class.java).setup().get()

    @Test
    fun choosingFolderSwitchesTitleAndMediaAndClosesPopup() {
        val a = picker()
        // Only the second folder holds a medium, so clicking position 1 must show exactly that
        // one-item list.
        val camera = Folder("Camera").apply { f.add("c1.jpg") }
        a.P.folders.addAll(listOf(Folder("All"), camera))
        a.O.show()
        shadowOf(getMainLooper()).idle()
        a.O.performItemClick(1)
        assertEquals(1, a.P.selectedIndex)
        assertEquals("Camera", a.K.text.toString())
        assertEquals(listOf("c1.jpg"), a.N.medias)
        assertFalse(a.O.isShowing)
    }

    @Test
    fun permissionButtonAsksOrOpensSettings() {
        val a = picker()
        val pm = shadowOf(a.application.packageManager)
        // While a rationale is due, the button must request READ_MEDIA_IMAGES with code 301.
        // Without one, it must open this app's details screen in Settings with the same code.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true)
        a.permissionButton.performClick()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), asked.requestedPermissions.toList())
        assertEquals(301, asked.requestCode)

        pm.setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, false)
        a.permissionButton.performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.action)
        assertEquals(Uri.fromParts("package", a.packageName, null), started.intent.data)
        assertEquals(301, started.requestCode)
    }

    private fun padding(activity: Class<out Activity>, qualifiers: String): List<Int> {
        // The qualifiers must be set before the activity is built, so that its resources and
        // orientation follow them.
        RuntimeEnvironment.setQualifiers(qualifiers)
        val root = (Robolectric.buildActivity(activity).setup().get()
            .findViewById<ViewGroup>(android.R.id.content)).getChildAt(0)
        // Starting from 1 on every side shows that the insets handling replaces the padding rather
        // than adding to it; a side left untouched would still read 1.
        root.setPadding(1, 1, 1, 1)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 20, 30, 40)).build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        return listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
    }

    @Test
    fun landscapePadsSidesByInsetsAndPortraitPadsNothing() {
        for (activity in listOf(PickerActivity::class.java, PreviewActivity::class.java)) {
            // The insets are 10, 20, 30 and 40. Landscape must pad only left 10 and right 30 with
            // top and bottom at 0, and portrait must zero all four sides.
            assertEquals(listOf(10, 0, 30, 0), padding(activity, "+land"))
            assertEquals(listOf(0, 0, 0, 0), padding(activity, "+port"))
        }
    }
}
