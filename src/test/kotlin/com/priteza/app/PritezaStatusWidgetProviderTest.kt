/*
 * Places the status widget through Robolectric's AppWidgetManager shadow, changes its size, mode
 * and settings, and reads the inflated views back by id to check what the provider drew. Settings,
 * labels and stored reachability results go in through PritezaCallStateSync and its preferences;
 * sessions and controllers come from JsSide. Resizes and taps idle the main looper, and stored
 * reachability results are followed by a direct updateAllWidgets call, so views are read after the
 * provider has redrawn. Taps that reach the controller are awaited twice: on the controller's
 * state, then on the redrawn text.
 */
package com.priteza.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.priteza.app.JsSide.Companion.awaitUntil
import com.priteza.controller.PritezaControllerStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class PritezaStatusWidgetProviderTest {
    @get:Rule
    val js = JsSide()
    private val app = js.app
    private val widgets = AppWidgetManager.getInstance(app)

    private fun place(): Int =
        shadowOf(widgets).createWidget(PritezaStatusWidgetProvider::class.java, R.layout.priteza_status_widget_card)

    /** Resizes as the launcher does: new options, then the options-changed broadcast. */
    private fun resize(widgetId: Int, width: Int, height: Int) {
        val options = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        }
        widgets.updateAppWidgetOptions(widgetId, options)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setClass(app, PritezaStatusWidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options),
        )
        // Idling delivers the broadcast, so the provider has redrawn before the caller reads any
        // view.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A widget resized to label buttons, on a session with the Controller stand-in. */
    private fun placeLabelButtons(controller: PritezaControllerStandIn): Int {
        js.saveSession(controller.baseUrl)
        PritezaCallStateSync.setHomeWidgetLayoutMode(app, "buttons")
        // At 250 x 300 dp the buttons layout carries labels, as the first test shows.
        return place().also { resize(it, 250, 300) }
    }

    /**
     * getViewFor holds the views from the provider's latest update. A null lookup means the chosen
     * layout lacks that view, which the tests use to tell layouts apart.
     */
    private fun view(widgetId: Int, viewId: Int): View? = shadowOf(widgets).getViewFor(widgetId).findViewById(viewId)

    private fun text(widgetId: Int, viewId: Int) = (view(widgetId, viewId) as TextView).text.toString()

    private fun tap(widgetId: Int, viewId: Int) {
        // The click runs whatever the provider bound to the view, and idling delivers the result
        // before the caller waits.
        view(widgetId, viewId)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun storeReachability(online: Boolean, checkedAgoMs: Long, baseUrl: String) {
        // lastCheckedAt is now minus checkedAgoMs, so 110 000 gives a result 110 s old. The redraw
        // that follows shows the new text without any broadcast.
        val result = JSONObject().put("baseUrl", baseUrl).put("online", online)
            .put("lastCheckedAt", System.currentTimeMillis() - checkedAgoMs)
        PritezaCallStateSync.prefs(app).edit()
            .putString("controller_reachability_results", JSONArray().put(result).toString()).commit()
        PritezaStatusWidgetProvider.updateAllWidgets(app)
    }

    @Test
    fun layoutAndTextsFollowSizeModeSettingsAndSession() {
        // Placing the first widget turns the home widget controls on.
        val widgetId = place()
        assertEquals("Open Priteza", text(widgetId, R.id.priteza_widget_status))
        PritezaCallStateSync.setHomeWidgetControlsEnabled(app, false)
        assertEquals("Widget off", text(widgetId, R.id.priteza_widget_status))
        val controller = js.controller()
        js.saveSession(controller.baseUrl)
        PritezaCallStateSync.setHomeWidgetControlsEnabled(app, true)
        PritezaCallStateSync.syncQuickStatusControl(app, "busy", "the app")
        assertEquals("Busy", text(widgetId, R.id.priteza_widget_status))
        assertEquals("Busy sent from the app.", text(widgetId, R.id.priteza_widget_detail))
        // With no busy icon, the layout chosen before buttons mode has no status buttons.
        assertNull(view(widgetId, R.id.priteza_widget_busy_icon))

        PritezaCallStateSync.saveQuickStatusLabels(app, "free", "in a meeting", "deep work", "#112233")
        PritezaCallStateSync.setHomeWidgetLayoutMode(app, "buttons")
        resize(widgetId, 250, 300)
        assertEquals("Free", text(widgetId, R.id.priteza_widget_available_label))
        // Saved labels come back in title case: in a meeting shows as In A Meeting.
        assertEquals("In A Meeting", text(widgetId, R.id.priteza_widget_busy_label))
        assertEquals("Current status: Busy", text(widgetId, R.id.priteza_widget_detail))

        resize(widgetId, 150, 200)
        // At 150 x 200 dp the buttons keep their icons but lose the labels. At 100 x 100 the
        // layout has no room for buttons at all.
        assertNotNull(view(widgetId, R.id.priteza_widget_busy_icon))
        assertNull(view(widgetId, R.id.priteza_widget_busy_label))

        resize(widgetId, 100, 100)
        assertEquals("Resize to show status buttons.", text(widgetId, R.id.priteza_widget_detail))
    }

    @Test
    fun anOfflineOrStaleLinkShowsOfflineAndGivesTheButtonsNoIntents() {
        val controller = js.controller()
        storeReachability(online = false, checkedAgoMs = 0, baseUrl = controller.baseUrl)
        val widgetId = placeLabelButtons(controller)
        assertEquals("Controller link is offline.", text(widgetId, R.id.priteza_widget_detail))
        // A button with no click listener has nothing bound, so a tap while offline sends nothing.
        assertFalse(view(widgetId, R.id.priteza_widget_busy_button)!!.hasOnClickListeners())

        // Online counts only while the check is at most 120 s old.
        storeReachability(online = true, checkedAgoMs = 110_000, baseUrl = controller.baseUrl)
        assertEquals("Choose a status or toggle the floating control.", text(widgetId, R.id.priteza_widget_detail))
        assertTrue(view(widgetId, R.id.priteza_widget_busy_button)!!.hasOnClickListeners())
        // 130 s is past the 120 s limit, so the same online result now counts as offline.
        storeReachability(online = true, checkedAgoMs = 130_000, baseUrl = controller.baseUrl)
        assertEquals("Controller link is offline.", text(widgetId, R.id.priteza_widget_detail))
    }

    @Test
    fun tapsSendTheirStatusToTheController() {
        val controller = js.controller()
        val widgetId = placeLabelButtons(controller)

        tap(widgetId, R.id.priteza_widget_busy_button)
        // The controller holds busy as status value 1. The detail text is awaited separately,
        // because the widget redraws after the post.
        awaitUntil { controller.currentStatusValue == 1 }
        awaitUntil { text(widgetId, R.id.priteza_widget_detail) == "Current status: Busy" }

        // A card tap reads the status (busy) and posts the next one (focus).
        PritezaCallStateSync.setHomeWidgetLayoutMode(app, "cycle")
        tap(widgetId, R.id.priteza_widget_root)
        awaitUntil { controller.currentStatusValue == 2 }
        awaitUntil { text(widgetId, R.id.priteza_widget_status) == "Focus" }

        ShadowSettings.setCanDrawOverlays(true)
        PritezaCallStateSync.setHomeWidgetLayoutMode(app, "buttons")
        assertEquals("Show floating control", text(widgetId, R.id.priteza_widget_floating_button))
        tap(widgetId, R.id.priteza_widget_floating_button)
        awaitUntil { PritezaCallStateSync.floatingStatusControlsEnabled(app) }
        awaitUntil { text(widgetId, R.id.priteza_widget_floating_button) == "Hide floating control" }
    }

    /**
     * NATIVE graphics makes measure and layout use real text and drawable sizes, so the bounds
     * checks below reflect what gets drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun everyBoundViewLiesInsideTheWidgetAtTheSmallestButtonSizes() {
        val controller = js.controller()
        val widgetId = placeLabelButtons(controller)
        // The smallest sizes at which the provider picks the icon and the label layout.
        for ((width, height, buttonLabels) in listOf(Triple(110, 180, false), Triple(220, 250, true))) {
            resize(widgetId, width, height)
            val root = shadowOf(widgets).getViewFor(widgetId) as ViewGroup
            val density = app.resources.displayMetrics.density
            // Bounds are in pixels: a 110 dp width at density 2.0 gives 220 px.
            val bounds = Rect(0, 0, (width * density).toInt(), (height * density).toInt())
            // The inflated widget is not attached to a window. It is measured exactly to the
            // widget size and laid out by hand before any position is read.
            root.measure(
                View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY),
            )
            root.layout(0, 0, bounds.width(), bounds.height())
            // Label views are checked only in the label layout, because the icon layout has none
            // and the lookup would fail.
            val names = listOf("app_button", "title", "wifi_icon", "status", "detail", "floating_button") +
                listOf("available", "busy", "focus", "cycle").flatMap { button ->
                    listOf("${button}_button", "${button}_icon") + if (buttonLabels) listOf("${button}_label") else emptyList()
                }
            for (name in names) {
                // Ids are looked up from their names, and a view missing from the layout fails
                // here.
                val child = root.findViewById<View>(app.resources.getIdentifier("priteza_widget_$name", "id", app.packageName))!!
                val rect = Rect().also { child.getDrawingRect(it) }
                // The drawing rect starts in the child's own coordinates; moving it into the
                // root's lets it be compared with bounds. An empty rect fails too, so a view
                // squeezed to nothing does not pass.
                root.offsetDescendantRectToMyCoords(child, rect)
                assertTrue("$name at $width x $height dp: $rect", !rect.isEmpty && bounds.contains(rect))
            }
        }
    }
}
