/*
 * Drives a home-screen status widget: it draws each widget instance from state stored in
 * PritezaCallStateSync and sends taps back to that state. Each redraw picks one of three layouts
 * from the widget's size and the preferred layout mode. It then fills in text, colors,
 * runtime-drawn icon bitmaps and click targets, and pushes the whole RemoteViews. Taps come back
 * as ACTION_WIDGET_STATUS broadcasts carrying either a status command or a floating-control
 * toggle. onReceive hands these to PritezaCallStateSync on a worker thread and then redraws every
 * instance. onEnabled and onDisabled set the stored flag that updateWidget reads as
 * controlsEnabled.
 */
package com.priteza.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import kotlin.math.min

/**
 * Keeps no per-instance state; everything shown is read from PritezaCallStateSync on each redraw,
 * so any widget can be rebuilt from scratch at any time.
 */
class PritezaStatusWidgetProvider : AppWidgetProvider() {
    /**
     * The system calls this when instances are added or due for refresh; only the given ids are
     * redrawn.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * A resize changes the min width and height options, and those choose the layout, so this one
     * instance is redrawn right away.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Runs when the first instance is placed; the stored flag makes controlsEnabled true on the
     * next redraw.
     */
    override fun onEnabled(context: Context) {
        PritezaCallStateSync.setHomeWidgetControlsEnabled(context.applicationContext, true)
    }

    /**
     * Runs when the last instance is removed, turning the stored controls flag off again.
     */
    override fun onDisabled(context: Context) {
        PritezaCallStateSync.setHomeWidgetControlsEnabled(context.applicationContext, false)
    }

    /**
     * Calling super first lets the base class route standard widget broadcasts to onUpdate,
     * onEnabled and the other callbacks; only the custom action goes on past the check below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        if (intent.action != ACTION_WIDGET_STATUS) {
            return
        }

        // goAsync keeps the broadcast alive while the sync call runs off the main thread; finish
        // must run exactly once, which the finally block guarantees.
        val pendingResult = goAsync()
        Thread {
            try {
                // A toggle extra wins over a status extra; floatingTogglePendingIntent sets only
                // the toggle extra, and statusPendingIntent sets only the status extra.
                if (intent.getStringExtra(EXTRA_WIDGET_ACTION) == WIDGET_ACTION_TOGGLE_FLOATING) {
                    PritezaCallStateSync.toggleFloatingStatusControlsFromWidget(context.applicationContext)
                } else {
                    // The command is the string given to statusPendingIntent ("available", "busy",
                    // "focus", "auto" or "cycle"); with no status extra nothing is synced, but the
                    // widgets are still redrawn.
                    intent.getStringExtra(EXTRA_STATUS)?.let { command ->
                        PritezaCallStateSync.syncQuickStatusControl(context.applicationContext, command, "home screen widget")
                    }
                }
            } finally {
                // Redrawing in finally means the widgets show the stored state even if the sync
                // call throws.
                updateAllWidgets(context.applicationContext)
                pendingResult.finish()
            }
        }.start()
    }

    /**
     * Companion members let code outside the receiver, such as the sync layer, trigger a redraw
     * through updateAllWidgets.
     */
    companion object {
        /**
         * Both pending-intent builders stamp this action, and onReceive drops any broadcast
         * without it.
         */
        const val ACTION_WIDGET_STATUS = "com.priteza.app.WIDGET_STATUS"
        private const val EXTRA_STATUS = "status"
        private const val EXTRA_WIDGET_ACTION = "widget_action"
        private const val WIDGET_ACTION_TOGGLE_FLOATING = "toggle_floating"
        private const val LAYOUT_CYCLE = "cycle"
        /**
         * Compared with PritezaCallStateSync.homeWidgetLayoutMode; any other stored mode value
         * gives the card layout.
         */
        private const val LAYOUT_BUTTONS = "buttons"

        /**
         * Looks up every placed instance of this provider and redraws each one; with none placed,
         * the id array is empty and nothing happens.
         */
        fun updateAllWidgets(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context.applicationContext)
            val componentName = ComponentName(context.applicationContext, PritezaStatusWidgetProvider::class.java)
            updateWidgets(context.applicationContext, appWidgetManager, appWidgetManager.getAppWidgetIds(componentName))
        }

        private fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            appWidgetIds.forEach { appWidgetId ->
                updateWidget(context.applicationContext, appWidgetManager, appWidgetId)
            }
        }

        /**
         * Builds one complete RemoteViews for an instance and pushes it. The steps are: choose the
         * layout, read all stored state, set background and header, set the text, then set button
         * visuals and click targets.
         */
        private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // Label buttons need at least 220x250 dp and icon buttons at least 110x180 dp; see the
            // two capability checks below.
            val canShowWideButtons = isLabelButtonCapableWidget(widgetOptions)
            val canShowCompactButtons = isIconButtonCapableWidget(widgetOptions)
            val desiredLayoutMode = PritezaCallStateSync.homeWidgetLayoutMode(context)
            // Worked example with mode "buttons": 250x300 gives label buttons, 150x200 gives icon
            // buttons, and 100x300 gives the card. With any other mode the card is always used.
            val showLabelButtons = canShowWideButtons && desiredLayoutMode == LAYOUT_BUTTONS
            val showIconButtons = !showLabelButtons && canShowCompactButtons && desiredLayoutMode == LAYOUT_BUTTONS
            val showButtons = showLabelButtons || showIconButtons
            val layoutResId = when {
                showLabelButtons -> R.layout.priteza_status_widget_buttons
                showIconButtons -> R.layout.priteza_status_widget_icon_buttons
                else -> R.layout.priteza_status_widget_card
            }
            val views = RemoteViews(context.packageName, layoutResId)
            val controlsEnabled = PritezaCallStateSync.homeWidgetControlsEnabled(context)
            val controllerSessionReady = PritezaCallStateSync.controllerSessionReady(context)
            // The link only counts as active while widget controls are enabled, so turning the
            // widget off also disables every status tap below.
            val controllerLinkActive = controlsEnabled && PritezaCallStateSync.controllerSessionLinkActive(context)
            val controllerLabel = PritezaCallStateSync.controllerLabel(context)
            val availableLabel = PritezaCallStateSync.quickAvailableLabel(context)
            val busyLabel = PritezaCallStateSync.quickBusyLabel(context)
            val focusLabel = PritezaCallStateSync.quickFocusLabel(context)
            val focusColor = PritezaCallStateSync.quickFocusColor(context)
            val lastStatus = PritezaCallStateSync.lastQuickStatusLabel(context)
            val lastStatusValue = PritezaCallStateSync.lastQuickStatusValue(context)
            val lastResult = PritezaCallStateSync.lastQuickStatusResult(context)
            val floatingControlsEnabled = PritezaCallStateSync.floatingStatusControlsEnabled(context)
            val overlayPermissionGranted = PritezaCallStateSync.overlayPermissionGranted(context)
            val isNightMode = isNightMode(context)
            val dynamicStatusFillColor = widgetDynamicStatusFillColor(focusColor, isNightMode)
            // -1 matches none of 0..3, so with no active link no button is drawn as selected.
            val buttonSelectedStatusValue = if (controllerLinkActive) lastStatusValue else -1

            // With buttons, widgetBackgroundResource ignores the status and returns the neutral
            // card; the card layout gets a background per status.
            views.setInt(R.id.priteza_widget_root, "setBackgroundResource", widgetBackgroundResource(
                context = context,
                statusValue = if (showButtons) -1 else lastStatusValue,
                showStatusButtons = showButtons
            ))
            // In the card layout, status 2 (the focus slot) also gets a fill blended from the
            // user's focus color on top of the resource set above.
            if (!showButtons && controlsEnabled && controllerSessionReady && lastStatusValue == 2) {
                views.setInt(R.id.priteza_widget_root, "setBackgroundColor", dynamicStatusFillColor)
            }
            // Uses the rounded runtime bitmap when the icon resource decodes, otherwise falls back
            // to the raw drawable.
            roundedWidgetAppIcon(context)?.let { icon ->
                views.setImageViewBitmap(R.id.priteza_widget_app_button, icon)
            } ?: views.setImageViewResource(
                R.id.priteza_widget_app_button,
                R.drawable.priteza_widget_app_icon
            )
            views.setImageViewResource(R.id.priteza_widget_wifi_icon, R.drawable.priteza_widget_wifi_icon)
            // The wifi icon's tint and opacity both reflect controllerLinkActive, so link state
            // shows in every layout.
            views.setInt(
                R.id.priteza_widget_wifi_icon,
                "setColorFilter",
                Color.parseColor(if (controllerLinkActive) "#1D8B4C" else "#8DA0B3")
            )
            setWidgetViewAlpha(views, R.id.priteza_widget_wifi_icon, if (controllerLinkActive) 1f else 0.62f)
            // If the package has no launch activity, this is null and the app button gets no click
            // action.
            launchPendingIntent(context, appWidgetId)?.let { launchIntent ->
                views.setOnClickPendingIntent(R.id.priteza_widget_app_button, launchIntent)
            }
            views.setTextColor(R.id.priteza_widget_title, Color.parseColor(if (isNightMode) "#7CE7F0" else "#007C91"))
            views.setTextColor(R.id.priteza_widget_status, Color.parseColor(if (isNightMode) "#FFFFFF" else "#071D49"))
            views.setTextColor(R.id.priteza_widget_detail, Color.parseColor(if (isNightMode) "#D8E7F3" else "#42617F"))
            // The title is longer in the button layouts and shortened on the card.
            views.setTextViewText(R.id.priteza_widget_title, if (showButtons) "Priteza Status" else "Priteza")
            // Checked in priority order: a disabled widget, then an unready session, then the
            // button layouts showing the controller label, and otherwise the last status label.
            val statusText = when {
                !controlsEnabled -> "Widget off"
                !controllerSessionReady -> "Open Priteza"
                showButtons -> controllerLabel
                else -> lastStatus
            }
            views.setTextViewText(R.id.priteza_widget_status, statusText)
            // Order matters. With controls enabled and the session ready but no active link,
            // "Controller link is offline." wins in every layout before any layout-specific hint
            // is checked.
            val detailText = when {
                !controlsEnabled -> "Enable Home Screen Widget in Priteza."
                !controllerSessionReady -> "Access this Controller once to connect the widget."
                controllerSessionReady && !controllerLinkActive -> "Controller link is offline."
                showLabelButtons -> {
                    if (lastStatusValue in 0..3) {
                        "Current status: $lastStatus"
                    } else {
                        "Choose a status or toggle the floating control."
                    }
                }
                showIconButtons -> {
                    if (lastStatusValue in 0..3) {
                        "Current status: $lastStatus"
                    } else {
                        "Tap a status icon."
                    }
                }
                // Only the card reaches this point. When the size is below even the icon threshold
                // while buttons are wanted, the user is asked to resize.
                !canShowCompactButtons && desiredLayoutMode == LAYOUT_BUTTONS -> "Resize to show status buttons."
                // "Not used" is the stored result text that means nothing has been sent yet, so a
                // tap hint is shown instead.
                lastResult == "Not used" -> "Tap to change your status."
                else -> lastResult
            }
            views.setTextViewText(R.id.priteza_widget_detail, detailText)

            if (showButtons) {
                // Icon-only buttons have no labels, so their icons are drawn larger.
                val buttonIconSizeDp = if (showIconButtons) 64 else 34
                val cycleBaseColor = Color.parseColor("#005F78")
                // The selected button uses a white icon over its active background; the others use
                // their fixed accent color.
                val availableIconTint = if (buttonSelectedStatusValue == 0) Color.WHITE else Color.parseColor("#1B8A4C")
                val busyIconTint = if (buttonSelectedStatusValue == 1) Color.WHITE else Color.parseColor("#B83242")
                val cycleIconTint = if (buttonSelectedStatusValue == 3) Color.WHITE else cycleBaseColor
                // The focus button sits on the user's own color. The tint is chosen by luminance,
                // and the matching white or black asset is picked to go with it.
                val focusIconTint = contrastingWidgetTextColor(focusColor)
                val focusIconRes = if (focusIconTint == Color.WHITE) {
                    R.drawable.priteza_status_focus_white
                } else {
                    R.drawable.priteza_status_focus_black
                }
                views.setImageViewBitmap(
                    R.id.priteza_widget_available_icon,
                    statusAssetIconBitmap(
                        context = context,
                        drawableId = R.drawable.priteza_status_available,
                        tintColor = availableIconTint,
                        sizeDp = buttonIconSizeDp
                    )
                )
                views.setImageViewBitmap(
                    R.id.priteza_widget_busy_icon,
                    statusAssetIconBitmap(
                        context = context,
                        drawableId = R.drawable.priteza_status_busy,
                        tintColor = busyIconTint,
                        sizeDp = buttonIconSizeDp
                    )
                )
                views.setImageViewBitmap(
                    R.id.priteza_widget_focus_icon,
                    statusAssetIconBitmap(
                        context = context,
                        drawableId = focusIconRes,
                        tintColor = focusIconTint,
                        sizeDp = buttonIconSizeDp
                    )
                )
                views.setImageViewBitmap(
                    R.id.priteza_widget_cycle_icon,
                    statusAssetIconBitmap(
                        context = context,
                        drawableId = R.drawable.priteza_status_auto,
                        tintColor = cycleIconTint,
                        sizeDp = buttonIconSizeDp
                    )
                )
                // Each button swaps to its active background drawable when its slot (0 available,
                // 1 busy, 2 focus, 3 auto) matches the selected status.
                views.setInt(
                    R.id.priteza_widget_available_button,
                    "setBackgroundResource",
                    if (buttonSelectedStatusValue == 0) {
                        R.drawable.priteza_widget_button_available_active
                    } else {
                        R.drawable.priteza_widget_button_available
                    }
                )
                views.setInt(
                    R.id.priteza_widget_busy_button,
                    "setBackgroundResource",
                    if (buttonSelectedStatusValue == 1) {
                        R.drawable.priteza_widget_button_busy_active
                    } else {
                        R.drawable.priteza_widget_button_busy
                    }
                )
                views.setInt(
                    R.id.priteza_widget_focus_button,
                    "setBackgroundResource",
                    if (buttonSelectedStatusValue == 2) {
                        R.drawable.priteza_widget_button_focus_active
                    } else {
                        R.drawable.priteza_widget_button_focus
                    }
                )
                // Runs after the focus background resource is set. On Android 12+ it tints that
                // drawable. On older versions setBackgroundColor replaces it with a plain color,
                // so the active and inactive focus drawables look the same there.
                tintWidgetBackground(
                    views,
                    R.id.priteza_widget_focus_button,
                    focusColor
                )
                views.setInt(
                    R.id.priteza_widget_cycle_button,
                    "setBackgroundResource",
                    if (buttonSelectedStatusValue == 3) {
                        R.drawable.priteza_widget_button_cycle_active
                    } else {
                        R.drawable.priteza_widget_button_cycle
                    }
                )
                // Opacity by case: with no active link every button is 0.42, the current button is
                // 1, and the rest are 0.62.
                listOf(
                    R.id.priteza_widget_available_button to (buttonSelectedStatusValue == 0),
                    R.id.priteza_widget_busy_button to (buttonSelectedStatusValue == 1),
                    R.id.priteza_widget_focus_button to (buttonSelectedStatusValue == 2),
                    R.id.priteza_widget_cycle_button to (buttonSelectedStatusValue == 3)
                ).forEach { (buttonId, isCurrent) ->
                    setWidgetViewAlpha(
                        views,
                        buttonId,
                        when {
                            !controllerLinkActive -> 0.42f
                            isCurrent -> 1f
                            else -> 0.62f
                        }
                    )
                }
            }

            if (showLabelButtons) {
                // Labels are cut to 18 characters so user-defined names fit the button.
                views.setTextViewText(R.id.priteza_widget_available_label, availableLabel.take(18))
                views.setTextViewText(R.id.priteza_widget_busy_label, busyLabel.take(18))
                views.setTextViewText(R.id.priteza_widget_focus_label, focusLabel.take(18))
                // The fourth slot always reads "Auto" because its label is not user-defined,
                // unlike the other three.
                views.setTextViewText(R.id.priteza_widget_cycle_label, "Auto")
                views.setTextColor(
                    R.id.priteza_widget_available_label,
                    Color.parseColor(if (buttonSelectedStatusValue == 0) "#FFFFFF" else "#1B8A4C")
                )
                views.setTextColor(
                    R.id.priteza_widget_busy_label,
                    Color.parseColor(if (buttonSelectedStatusValue == 1) "#FFFFFF" else "#B83242")
                )
                // Uses the same luminance rule as the focus icon, so text and icon contrast with
                // the focus color alike.
                views.setTextColor(
                    R.id.priteza_widget_focus_label,
                    contrastingWidgetTextColor(focusColor)
                )
                views.setTextColor(
                    R.id.priteza_widget_cycle_label,
                    Color.parseColor(if (buttonSelectedStatusValue == 3) "#FFFFFF" else "#005F78")
                )
            }

            // Click targets are set only while the link is active. Because updateAppWidget
            // replaces the whole view set, buttons drawn without a link get no tap action, and the
            // final else branch makes the root open the app.
            if (showButtons && controllerLinkActive) {
                // Button, icon and label share one PendingIntent, so a tap anywhere on a button
                // sends the same command. Request offsets 1 to 4 keep the four commands apart.
                statusPendingIntent(context, appWidgetId, "available", 1).let { pendingIntent ->
                    views.setOnClickPendingIntent(R.id.priteza_widget_available_button, pendingIntent)
                    views.setOnClickPendingIntent(R.id.priteza_widget_available_icon, pendingIntent)
                    if (showLabelButtons) views.setOnClickPendingIntent(R.id.priteza_widget_available_label, pendingIntent)
                }
                statusPendingIntent(context, appWidgetId, "busy", 2).let { pendingIntent ->
                    views.setOnClickPendingIntent(R.id.priteza_widget_busy_button, pendingIntent)
                    views.setOnClickPendingIntent(R.id.priteza_widget_busy_icon, pendingIntent)
                    if (showLabelButtons) views.setOnClickPendingIntent(R.id.priteza_widget_busy_label, pendingIntent)
                }
                statusPendingIntent(context, appWidgetId, "focus", 3).let { pendingIntent ->
                    views.setOnClickPendingIntent(R.id.priteza_widget_focus_button, pendingIntent)
                    views.setOnClickPendingIntent(R.id.priteza_widget_focus_icon, pendingIntent)
                    if (showLabelButtons) views.setOnClickPendingIntent(R.id.priteza_widget_focus_label, pendingIntent)
                }
                statusPendingIntent(context, appWidgetId, "auto", 4).let { pendingIntent ->
                    views.setOnClickPendingIntent(R.id.priteza_widget_cycle_button, pendingIntent)
                    views.setOnClickPendingIntent(R.id.priteza_widget_cycle_icon, pendingIntent)
                    if (showLabelButtons) views.setOnClickPendingIntent(R.id.priteza_widget_cycle_label, pendingIntent)
                }
                // The text follows the action set below: hide when the floating control is on,
                // show when overlay permission exists, otherwise open the app.
                views.setTextViewText(
                    R.id.priteza_widget_floating_button,
                    when {
                        floatingControlsEnabled -> "Hide floating control"
                        overlayPermissionGranted -> "Show floating control"
                        else -> "Open app for floating control"
                    }
                )
                // A toggle broadcast is sent only if the floating control is on or can be shown;
                // otherwise the tap opens the app.
                val floatingToggleIntent = if (floatingControlsEnabled || overlayPermissionGranted) {
                    floatingTogglePendingIntent(context, appWidgetId, 5)
                } else {
                    launchPendingIntent(context, appWidgetId)
                }
                floatingToggleIntent?.let { pendingIntent ->
                    views.setOnClickPendingIntent(R.id.priteza_widget_floating_button, pendingIntent)
                }
                // In the button layouts the root background opens the app, while the buttons send
                // commands.
                launchPendingIntent(context, appWidgetId)?.let { launchIntent ->
                    views.setOnClickPendingIntent(R.id.priteza_widget_root, launchIntent)
                }
            } else if (controllerLinkActive) {
                // In the card layout, tapping the whole widget cycles the status.
                views.setOnClickPendingIntent(
                    R.id.priteza_widget_root,
                    statusPendingIntent(context, appWidgetId, "cycle", 7)
                )
            } else {
                // Without an active controller link, tapping the widget opens the app.
                launchPendingIntent(context, appWidgetId)?.let { launchIntent ->
                    views.setOnClickPendingIntent(R.id.priteza_widget_root, launchIntent)
                }
            }

            // Replaces the instance's whole previous view set, so every text, image and click
            // target must be set on each redraw.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * When options are missing, the defaults 110x180 fail this 220x250 test, so a widget with
         * unknown size never gets label buttons.
         */
        private fun isLabelButtonCapableWidget(widgetOptions: Bundle?): Boolean {
            val minWidth = widgetOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110) ?: 110
            val minHeight = widgetOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180) ?: 180
            return minWidth >= 220 && minHeight >= 250
        }

        /**
         * With the same 110x180 defaults this test passes, so a widget with unknown size can still
         * show icon buttons.
         */
        private fun isIconButtonCapableWidget(widgetOptions: Bundle?): Boolean {
            val minWidth = widgetOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110) ?: 110
            val minHeight = widgetOptions?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180) ?: 180
            return minWidth >= 110 && minHeight >= 180
        }

        /**
         * Reads the night bit of the current UI mode; both backgrounds and text colors switch on
         * it.
         */
        private fun isNightMode(context: Context): Boolean {
            val nightModeMask = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return nightModeMask == Configuration.UI_MODE_NIGHT_YES
        }

        /**
         * With buttons shown, returns the neutral card for the theme. Otherwise statuses 0 to 3
         * each map to a status-colored card, and any other value, such as -1, gets the neutral
         * one.
         */
        private fun widgetBackgroundResource(
            context: Context,
            statusValue: Int,
            showStatusButtons: Boolean
        ): Int {
            val isNightMode = isNightMode(context)
            if (showStatusButtons) {
                return if (isNightMode) {
                    R.drawable.priteza_widget_card_background_dark
                } else {
                    R.drawable.priteza_widget_card_background
                }
            }
            return when (statusValue) {
                0 -> if (isNightMode)
                    R.drawable.priteza_widget_card_background_available_dark
                else
                    R.drawable.priteza_widget_card_background_available
                1 -> if (isNightMode)
                    R.drawable.priteza_widget_card_background_busy_dark
                else
                    R.drawable.priteza_widget_card_background_busy
                2 -> if (isNightMode)
                    R.drawable.priteza_widget_card_background_focus_dark
                else
                    R.drawable.priteza_widget_card_background_focus
                3 -> if (isNightMode)
                    R.drawable.priteza_widget_card_background_auto_dark
                else
                    R.drawable.priteza_widget_card_background_auto
                else -> if (isNightMode)
                    R.drawable.priteza_widget_card_background_dark
                else
                    R.drawable.priteza_widget_card_background
            }
        }

        /**
         * Blends the status color into a theme base (16% in light, 34% in night) at a fixed alpha
         * of 236. In light mode a red channel of 100 gives 100*0.16 + 255*0.84 = 230.2, which
         * becomes 230.
         */
        private fun widgetDynamicStatusFillColor(statusColor: Int, isNightMode: Boolean): Int {
            val baseColor = if (isNightMode) Color.parseColor("#071D49") else Color.WHITE
            val amount = if (isNightMode) 0.34f else 0.16f
            // toInt truncates, and both inputs are in 0..255, so each mixed channel stays in
            // 0..255.
            fun mix(channel: (Int) -> Int): Int {
                return (channel(statusColor) * amount + channel(baseColor) * (1f - amount)).toInt()
            }
            return Color.argb(
                236,
                mix(Color::red),
                mix(Color::green),
                mix(Color::blue)
            )
        }

        /**
         * Weighted brightness of the color. White scores 255, which is above 150, so the dark text
         * color is used; pure red scores 76.2, so white is used.
         */
        private fun contrastingWidgetTextColor(backgroundColor: Int): Int {
            val luminance =
                (0.299 * Color.red(backgroundColor)) +
                    (0.587 * Color.green(backgroundColor)) +
                    (0.114 * Color.blue(backgroundColor))
            return if (luminance > 150) Color.parseColor("#071D49") else Color.WHITE
        }

        /**
         * The alpha is clamped to 0.25..1; the values passed here (0.42, 0.62 and 1) are all
         * inside that range.
         */
        private fun setWidgetViewAlpha(views: RemoteViews, viewId: Int, alpha: Float) {
            views.setFloat(viewId, "setAlpha", alpha.coerceIn(0.25f, 1f))
        }

        /**
         * RemoteViews.setColorStateList exists only from Android 12 (S), so older versions fall
         * back to a solid background color.
         */
        private fun tintWidgetBackground(views: RemoteViews, viewId: Int, color: Int) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                views.setColorStateList(viewId, "setBackgroundTintList", ColorStateList.valueOf(color))
            } else {
                views.setInt(viewId, "setBackgroundColor", color)
            }
        }

        /**
         * Decodes a raster resource and scales it so its shorter side fills the square, centered.
         * SRC_IN paints every opaque pixel in the tint color. If the decode fails, a vector-drawn
         * icon of the same tint is returned instead.
         */
        private fun statusAssetIconBitmap(
            context: Context,
            drawableId: Int,
            tintColor: Int,
            sizeDp: Int
        ): Bitmap {
            val density = context.resources.displayMetrics.density
            // At density 2.75, 34 dp gives 93.5, truncated to 93 px. coerceAtLeast keeps at least
            // sizeDp pixels on densities below 1.
            val sizePx = (sizeDp * density).toInt().coerceAtLeast(sizeDp)
            val source = BitmapFactory.decodeResource(context.resources, drawableId)
                ?: return statusIconBitmap(context, 3, tintColor, tintColor, sizeDp)
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                colorFilter = PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN)
            }
            // A 100x200 source with sizePx 96 scales by 0.96 to 96x192, placed from y -48 to 144,
            // so the long side is cropped equally at both ends. coerceAtLeast(1) prevents division
            // by zero.
            val sourceSize = min(source.width, source.height).coerceAtLeast(1)
            val scale = sizePx.toFloat() / sourceSize.toFloat()
            val drawnWidth = source.width * scale
            val drawnHeight = source.height * scale
            val destination = RectF(
                (sizePx - drawnWidth) * 0.5f,
                (sizePx - drawnHeight) * 0.5f,
                (sizePx + drawnWidth) * 0.5f,
                (sizePx + drawnHeight) * 0.5f
            )
            canvas.drawBitmap(source, null, destination, paint)
            return bitmap
        }

        /**
         * Draws an icon from lines, circles and paths placed as fractions of the side length s, so
         * it scales to any size. Status 0, 1 and 2 each have a shape, and every other value falls
         * to the last branch.
         */
        private fun statusIconBitmap(
            context: Context,
            statusValue: Int,
            primaryColor: Int,
            accentColor: Int,
            sizeDp: Int
        ): Bitmap {
            val density = context.resources.displayMetrics.density
            val sizePx = (sizeDp * density).toInt().coerceAtLeast(sizeDp)
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The stroke grows with density but never drops below 2 px, so lines stay visible on
            // low-density screens.
            val stroke = (density * 2.6f).coerceAtLeast(2f)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = primaryColor
                style = Paint.Style.STROKE
                strokeWidth = stroke
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            // The copy keeps the stroke width, caps and joins, and changes only the color, so
            // accent strokes match the primary ones.
            val accentPaint = Paint(paint).apply {
                color = accentColor
            }
            val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = primaryColor
                style = Paint.Style.FILL
            }
            val s = sizePx.toFloat()

            when (statusValue) {
                0 -> {
                    canvas.drawRoundRect(RectF(s * 0.20f, s * 0.18f, s * 0.55f, s * 0.82f), s * 0.05f, s * 0.05f, paint)
                    canvas.drawLine(s * 0.36f, s * 0.50f, s * 0.78f, s * 0.50f, paint)
                    val door = Path().apply {
                        moveTo(s * 0.64f, s * 0.35f)
                        lineTo(s * 0.79f, s * 0.50f)
                        lineTo(s * 0.64f, s * 0.65f)
                    }
                    canvas.drawPath(door, paint)
                }
                1 -> {
                    val body = RectF(s * 0.32f, s * 0.38f, s * 0.70f, s * 0.78f)
                    canvas.drawRoundRect(body, s * 0.11f, s * 0.11f, fillPaint)
                    canvas.drawRoundRect(RectF(s * 0.32f, s * 0.22f, s * 0.42f, s * 0.50f), s * 0.05f, s * 0.05f, fillPaint)
                    canvas.drawRoundRect(RectF(s * 0.45f, s * 0.16f, s * 0.55f, s * 0.50f), s * 0.05f, s * 0.05f, fillPaint)
                    canvas.drawRoundRect(RectF(s * 0.58f, s * 0.20f, s * 0.68f, s * 0.52f), s * 0.05f, s * 0.05f, fillPaint)
                    val hand = Path().apply {
                        moveTo(s * 0.34f, s * 0.52f)
                        lineTo(s * 0.18f, s * 0.42f)
                        lineTo(s * 0.25f, s * 0.60f)
                        lineTo(s * 0.36f, s * 0.66f)
                    }
                    canvas.drawPath(hand, fillPaint)
                }
                2 -> {
                    val center = s * 0.50f
                    canvas.drawCircle(center, center, s * 0.30f, accentPaint)
                    canvas.drawCircle(center, center, s * 0.17f, paint)
                    canvas.drawCircle(center, center, s * 0.045f, fillPaint)
                    canvas.drawLine(center, s * 0.10f, center, s * 0.25f, accentPaint)
                    canvas.drawLine(center, s * 0.75f, center, s * 0.90f, accentPaint)
                    canvas.drawLine(s * 0.10f, center, s * 0.25f, center, accentPaint)
                    canvas.drawLine(s * 0.75f, center, s * 0.90f, center, accentPaint)
                }
                else -> {
                    canvas.drawCircle(s * 0.38f, s * 0.52f, s * 0.18f, paint)
                    canvas.drawCircle(s * 0.52f, s * 0.42f, s * 0.22f, paint)
                    canvas.drawCircle(s * 0.66f, s * 0.54f, s * 0.16f, paint)
                    canvas.drawLine(s * 0.25f, s * 0.65f, s * 0.78f, s * 0.65f, paint)
                    canvas.drawLine(s * 0.38f, s * 0.78f, s * 0.38f, s * 0.88f, paint)
                    canvas.drawLine(s * 0.50f, s * 0.78f, s * 0.50f, s * 0.88f, paint)
                    canvas.drawLine(s * 0.62f, s * 0.78f, s * 0.62f, s * 0.88f, paint)
                    canvas.drawCircle(s * 0.38f, s * 0.92f, s * 0.035f, fillPaint)
                    canvas.drawCircle(s * 0.50f, s * 0.92f, s * 0.035f, fillPaint)
                    canvas.drawCircle(s * 0.62f, s * 0.92f, s * 0.035f, fillPaint)
                }
            }
            return bitmap
        }

        /**
         * Returns null when the icon can't be decoded or has no size, which makes the caller use
         * the plain drawable. Otherwise it center-crops the icon into a square with rounded
         * corners.
         */
        private fun roundedWidgetAppIcon(context: Context): Bitmap? {
            val source = BitmapFactory.decodeResource(context.resources, R.drawable.priteza_widget_app_icon)
                ?: return null
            val sourceSize = min(source.width, source.height)
            if (sourceSize <= 0) {
                return null
            }

            val density = context.resources.displayMetrics.density
            // The target is 39 dp clamped to 39..160 px: density 3 gives 117 px, and density 5
            // gives 195, capped at 160.
            val sizePx = (39f * density).toInt().coerceAtLeast(39).coerceAtMost(160)
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            val scale = sizePx.toFloat() / sourceSize.toFloat()
            // The shader matrix scales the short side to sizePx and centers the long side, so the
            // rounded rectangle shows a centered square crop.
            val matrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate(
                    (sizePx - (source.width * scale)) * 0.5f,
                    (sizePx - (source.height * scale)) * 0.5f
                )
            }
            paint.shader.setLocalMatrix(matrix)
            // The corner radius is 18% of the side, so at 117 px the corners are about 21 px.
            val radius = sizePx * 0.18f
            canvas.drawRoundRect(RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()), radius, radius, paint)
            return bitmap
        }

        /**
         * Builds an explicit broadcast back to this provider. Intent matching ignores extras, so
         * the per-widget, per-command data URI keeps each PendingIntent separate. The request code
         * is id*10 + offset; widget 42 with "busy" (offset 2) gets 422.
         */
        private fun statusPendingIntent(
            context: Context,
            appWidgetId: Int,
            command: String,
            requestOffset: Int
        ): PendingIntent {
            val intent = Intent(context, PritezaStatusWidgetProvider::class.java).apply {
                action = ACTION_WIDGET_STATUS
                data = Uri.parse("priteza://widget/$appWidgetId/status/$command")
                putExtra(EXTRA_STATUS, command)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            return PendingIntent.getBroadcast(
                context,
                (appWidgetId * 10) + requestOffset,
                intent,
                pendingIntentFlags()
            )
        }

        /**
         * Same scheme as statusPendingIntent, with its own data path and the toggle extra in place
         * of a status. Offset 5 gives widget 42 request code 425.
         */
        private fun floatingTogglePendingIntent(
            context: Context,
            appWidgetId: Int,
            requestOffset: Int
        ): PendingIntent {
            val intent = Intent(context, PritezaStatusWidgetProvider::class.java).apply {
                action = ACTION_WIDGET_STATUS
                data = Uri.parse("priteza://widget/$appWidgetId/floating")
                putExtra(EXTRA_WIDGET_ACTION, WIDGET_ACTION_TOGGLE_FLOATING)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            return PendingIntent.getBroadcast(
                context,
                (appWidgetId * 10) + requestOffset,
                intent,
                pendingIntentFlags()
            )
        }

        /**
         * Opens the package's launcher activity, or returns null if it has none. NEW_TASK is
         * needed because the start comes from outside any activity.
         */
        private fun launchPendingIntent(context: Context, appWidgetId: Int): PendingIntent? {
            val launchIntent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
                ?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ?: return null
            // Offsets the request code by 90000 so it is one per widget and separate from the
            // id*10 codes above.
            return PendingIntent.getActivity(
                context,
                90_000 + appWidgetId,
                launchIntent,
                pendingIntentFlags()
            )
        }

        /**
         * UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent on each
         * redraw. IMMUTABLE stops others from changing the intent and meets the Android 12+ rule
         * to declare mutability.
         */
        private fun pendingIntentFlags(): Int {
            return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
    }
}
