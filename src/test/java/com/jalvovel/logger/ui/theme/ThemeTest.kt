/*
 * Checks that SeismicLoggerTheme follows the view model's theme mode. The content lambda captures
 * the semantic colors and the background the theme provides. Each setThemeMode call must recompose
 * them into the light or dark pair. A second MainViewModel then shows the mode is stored, not only
 * held in memory.
 */
package com.jalvovel.logger.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun themeSwitchesDarkWithTheSetting() {
        val app = ApplicationProvider.getApplicationContext<SeismicApp>()
        val vm = MainViewModel(app)
        var semantics: AppSemanticColors? = null
        var background: Color? = null
        rule.setContent {
            // collectAsState makes the theme recompose on every themeMode change, so after
            // waitForIdle the captured values match the latest setting.
            val mode by vm.themeMode.collectAsState()
            SeismicLoggerTheme(mode) {
                semantics = LocalAppSemantics.current
                background = MaterialTheme.colorScheme.background
            }
        }
        vm.setThemeMode("light")
        rule.waitForIdle()
        // Pairs let one assert check the semantic colors and the background together.
        assertEquals(LightSemantics to AppColor.LightBg, semantics to background)
        vm.setThemeMode("dark")
        rule.waitForIdle()
        assertEquals(DarkSemantics to AppColor.DarkBg, semantics to background)
        // The setting is kept: a new view model (the next start) begins dark.
        assertEquals("dark", MainViewModel(app).themeMode.value)
    }
}
