package com.garmetor.app

import com.garmetor.app.data.AppPrefs
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each emitted settings value to the activity. */
internal class SettingsCollector(
    private val activity: MainActivity
) : FlowCollector<AppPrefs.Settings> {
    /**
     * Each emitted value replaces the activity's settings in full; nothing is merged.
     */
    override suspend fun emit(value: AppPrefs.Settings) {
        activity.settings = value
    }
}
