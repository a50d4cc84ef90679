/*
 * Supplies the app's Material 3 colour theme, choosing a dark or light colour scheme and passing
 * it with the caller's content to MaterialTheme, so composables inside read these colours.
 */
package com.garmetor.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Ink = Color(0xFF111111)
private val Paper = Color(0xFFFAFAF2)
private val Amber = Color(0xFFFFB300)

private val DarkColors = darkColorScheme(
    primary = Amber,
    onPrimary = Color(0xFF1A1300),
    secondary = Color(0xFFB8B8B0),
    onSecondary = Ink,
    background = Ink,
    onBackground = Color(0xFFE8E6DF),
    surface = Color(0xFF1C1C1C),
    onSurface = Color(0xFFE8E6DF),
    surfaceVariant = Color(0xFF2A2A2A),
    onSurfaceVariant = Color(0xFFC9C7BF),
    error = Color(0xFFFF6B6B),
)

/**
 * Roles not named here, such as secondary and error, keep the default values of lightColorScheme.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF8A6100),
    onPrimary = Color.White,
    background = Color(0xFFF5F4EE),
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    surfaceVariant = Color(0xFFE9E7DF),
    onSurfaceVariant = Color(0xFF4A4A44),
)

/**
 * darkTheme follows the system setting when no value is passed, so a caller can pass it to force
 * one scheme.
 */
@Composable
fun GarmeTorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
