/*
 * Supplies the app's colour palette and a set of shared Compose building blocks. DcTheme picks the
 * light or dark palette, publishes it through LocalDc, and builds the matching Material colour
 * scheme from it. It also replaces LocalDensity with one whose font scale is multiplied by the
 * caller's factor. The components below read the palette through the Dc getter, so they only get
 * the dark colours inside a DcTheme. DcToastHost shows whatever message the shared DcToast state
 * holds and clears it after a delay.
 */
package ru.ralvotor.courier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

// ── Design system palettes ────────────────────────────────────────────────────

private val LightDc = DcColors(
    Color(0xFFFFFFFF), Color(0xFFF2F2F7), Color(0xFFE5E5EA),
    Color(0xFFFFFFFF), Color(0xFF000000), Color(0xFF6C6C70),
    Color(0xFF007AFF), Color(0xFF34C759), Color(0xFFFF9F0A),
    Color(0xFFFF3B30), Color(0x143C3C43), Color(0xFFE9ECEF),
    false
)

/**
 * Uses the same positional argument order as LightDc, so each slot must stay aligned with the
 * matching slot above; the final flag here is true where the light palette passes false.
 */
private val DarkDc = DcColors(
    Color(0xFF000000), Color(0xFF1C1C1E), Color(0xFF2C2C2E),
    Color(0xFF1C1C1E), Color(0xFFFFFFFF), Color(0xFF8E8E93),
    Color(0xFF0A84FF), Color(0xFF30D158), Color(0xFFFF9F0A),
    Color(0xFFFF453A), Color(0x1AFFFFFF), Color(0xFF1A1A1C),
    true
)

/**
 * Code composed outside DcTheme falls back to LightDc. Because the local is static, reads are not
 * tracked individually, and providing a different palette recomposes the whole provided subtree.
 */
val LocalDc: ProvidableCompositionLocal<DcColors> = staticCompositionLocalOf { LightDc }

/**
 * Read at the call site during composition, so it always reflects the nearest DcTheme provider.
 */
val Dc: DcColors
    @Composable get() = LocalDc.current

@Composable
fun DcTheme(themeMode: String, fontScale: Float, content: @Composable () -> Unit) {
    // Any value other than "light" or "dark", including an empty string, follows the system
    // setting.
    val isDark = when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    // The Material scheme is built from the same palette, so Material widgets and Dc-based
    // components agree; the two builders differ only in the defaults they supply for roles not
    // listed.
    val dc = if (isDark) DarkDc else LightDc
    val scheme = if (isDark) darkColorScheme(
        primary = dc.blue, onPrimary = Color.White,
        secondary = dc.indigo, onSecondary = Color.White,
        background = dc.bgPrimary, onBackground = dc.textPrimary,
        surface = dc.card, onSurface = dc.textPrimary,
        surfaceVariant = dc.bgSecondary, onSurfaceVariant = dc.textSecondary,
        error = dc.red, onError = Color.White,
        outlineVariant = dc.border
    ) else lightColorScheme(
        primary = dc.blue, onPrimary = Color.White,
        secondary = dc.indigo, onSecondary = Color.White,
        background = dc.bgPrimary, onBackground = dc.textPrimary,
        surface = dc.card, onSurface = dc.textPrimary,
        surfaceVariant = dc.bgSecondary, onSurfaceVariant = dc.textSecondary,
        error = dc.red, onError = Color.White,
        outlineVariant = dc.border
    )

    val baseDensity = LocalDensity.current
    // Only fontScale is multiplied, so dp sizes stay the same and only sp text changes. For
    // example, a system scale of 1.0 and a fontScale of 1.2 give 1.2, and 15.sp text renders like
    // 18.sp.
    val scaledDensity = Density(baseDensity.density, baseDensity.fontScale * fontScale)

    // MaterialTheme sits inside the provider so its content sees both the palette and the scaled
    // density.
    CompositionLocalProvider(LocalDc provides dc, LocalDensity provides scaledDensity) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** Floating toast that pops near the bottom of the screen. */
@Composable
fun DcToastHost() {
    val msg by DcToast.current.collectAsStateWithLifecycle()
    // With no message the host returns early and draws nothing, and no dismiss timer is started.
    val current = msg ?: return
    // Auto-dismiss after 2.4 s unless a newer message has replaced this one.
    LaunchedEffect(current.id) {
        delay(2400)
        // The id is checked again after the delay so a message posted during the wait is not
        // cleared; a new id also restarts this effect with a fresh delay.
        if (DcToast.current.value?.id == current.id) DcToast.current.value = null
    }
    // The full-size box lets the pill sit bottom-centre above any content, 96.dp up from the edge.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Row(
            Modifier.padding(bottom = 96.dp)
                .shadow(16.dp, RoundedCornerShape(40.dp))
                .background(Color(0xE6000000), RoundedCornerShape(40.dp))
                .padding(horizontal = 20.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(current.icon, color = Color.White)
            Text(current.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, color = Color.White)
        }
    }
}

// ── Reusable components ────────────────────────────────────────────────────────

@Composable
fun DcCard(
    modifier: Modifier = Modifier,
    padding: Dp = 20.dp,
    radius: Dp = 24.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The palette is read once into a local so every modifier below uses the same palette.
    val dc = Dc
    Column(
        modifier
            .fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(radius), clip = false)
            .background(dc.card, RoundedCornerShape(radius))
            .border(0.5.dp, dc.border, RoundedCornerShape(radius))
            .padding(padding),
        content = content
    )
}

/**
 * The default colour is read from the palette each time the badge is composed. When solid is
 * false, the background is the colour at 15% alpha and the text and icon take the colour itself
 * instead of white.
 */
@Composable
fun DcBadge(text: String, color: Color = Dc.green, solid: Boolean = true, icon: ImageVector? = null) {
    Row(
        Modifier
            .background(if (solid) color else color.copy(alpha = 0.15f), RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier
                .padding(end = 5.dp)
                .size(13.dp), tint = if (solid) Color.White else color)
        }
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = if (solid) Color.White else color)
    }
}

/** Small panel used to display a single metric inside dashboards.
 *  Value text shrinks (down to 14sp) while it overflows its single line. */
@Composable
fun DcMetricTile(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    iconColor: Color = Dc.blue,
    valueColor: Color = Dc.textPrimary
) {
    val dc = Dc
    Column(
        modifier
            .background(dc.bgSecondary, RoundedCornerShape(20.dp))
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            if (icon != null) {
                Icon(icon, null, Modifier.padding(end = 6.dp).size(14.dp), tint = iconColor)
            }
            Text(label, color = dc.textSecondary, fontSize = 12.sp, maxLines = 1)
        }
        // Keyed on value, so every new value starts again at 20sp; because it is state, each
        // shrink triggers another layout pass.
        var size by remember(value) { mutableFloatStateOf(20f) }
        Text(
            value,
            color = valueColor,
            fontSize = size.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            onTextLayout = { result: TextLayoutResult ->
                if (result.hasVisualOverflow && size > 14f) {
                    // Each overflowing layout cuts the size by 10% until it fits or reaches the
                    // floor: 20 → 18 → 16.2 → 14.58 → 14, because 13.122 is raised to 14. At 14 it
                    // stops shrinking even if the text still overflows.
                    size = (size * 0.9f).coerceAtLeast(14f)
                }
            }
        )
    }
}

@Composable
fun DcSectionTitle(text: String, icon: ImageVector? = null) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The icon is optional; without it the title text starts flush left.
        if (icon != null) {
            Icon(icon, null, Modifier
                .padding(end = 8.dp)
                .size(20.dp), tint = Dc.blue)
        }
        Text(text, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Dc.textPrimary)
    }
}

/** Бирюзовый акцент иконок панели заказов. */
val DcTeal = Color(0xFF0D9488)
