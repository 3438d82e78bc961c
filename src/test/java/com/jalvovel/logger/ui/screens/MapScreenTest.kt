/*
 * Runs MapScreen inside a test NavHost under Robolectric, with a real MainViewModel and the app
 * database. Stations are inserted before the screen is opened by navigating to its route. The
 * helpers find osmdroid's MapView by walking the activity's view tree. tap() redraws the map so
 * that marker positions are current, checks the pin geometry and taps just above the station
 * point. openedStation() reads the back stack to learn which destination the screen navigated to
 * and with which station id.
 */
package com.jalvovel.logger.ui.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.jalvovel.logger.R
import com.jalvovel.logger.SeismicApp
import com.jalvovel.logger.data.Project
import com.jalvovel.logger.data.Station
import com.jalvovel.logger.viewmodel.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<SeismicApp>()
    private val vm = MainViewModel(app)
    private lateinit var nav: NavHostController

    /**
     * Inserts on the IO dispatcher and blocks until done. It returns the value insertStation
     * gives, which the test later compares with the stationId argument parsed from the route.
     */
    private fun station(s: Station) = runBlocking(Dispatchers.IO) { app.database.stationDao().insertStation(s) }

    /**
     * Searches the view tree depth-first, starting at the decor view, and returns the first
     * MapView it meets. It returns null while the map is not yet in the hierarchy, which is why
     * the callers poll it inside waitUntil.
     */
    private fun mapView(v: View = rule.activity.window.decorView): MapView? =
        v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    /** Taps the station's marker where osmdroid last drew it. */
    private fun tap(name: String) {
        // Markers appear only after the stations flow has emitted and the map has been laid out,
        // so the wait allows up to 60 s.
        rule.waitUntil(60_000) { mapView()?.overlays?.any { it is Marker } == true }
        rule.runOnUiThread {
            val map = mapView()!!
            // Drawing into an offscreen bitmap makes osmdroid recompute the projection and each
            // marker's icon bounds. Without this draw, the position check and the hit test below
            // could use stale or empty bounds.
            map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
            // single() fails if no marker, or more than one marker, carries this title.
            val marker = map.overlays.filterIsInstance<Marker>().single { it.title == name }
            val p = map.projection.toPixels(marker.position, null)
            // The pin's tip, 0.8 of the 36 dp marker below the icon's top, points at the station.
            assertEquals(p.y.toFloat(), marker.icon.bounds.top + 0.8f * 36 * map.resources.displayMetrics.density, 1f)
            // The event lands 5 px above the tip, which is still inside the icon. A true result
            // means the marker accepted the tap as a hit on itself.
            assertTrue(marker.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x.toFloat(), p.y - 5f, 0), map))
        }
    }

    /**
     * Pairs the route template (not the filled-in path) with the stationId argument as a Long. The
     * !! fails if the back stack is empty.
     */
    private fun openedStation() = nav.currentBackStackEntry!!.let { it.destination.route to it.arguments?.getString("stationId")?.toLong() }

    @Test
    fun showsAMarkerPerLocatedStationAndOpensAStation() {
        // no tile server is reachable: with no active network osmdroid asks for no tiles
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // The returned project id feeds both the stations and the map route.
        val p = runBlocking(Dispatchers.IO) { app.database.projectDao().insertProject(Project(name = "P", description = null)) }
        val a = station(Station(projectId = p, name = "A", latitude = 30.0, longitude = 114.0, instrumentType = "SmartSolo IGU-16, Geospace GSX"))
        station(Station(projectId = p, name = "B", latitude = 30.5, longitude = 114.5))
        val d = station(Station(projectId = p, name = "D", latitude = 30.50001, longitude = 114.50001))
        station(Station(projectId = p, name = "C")) // no coordinates
        // The start and capture destinations are empty. The capture route only has to exist so
        // that navigating to it shows up on the back stack.
        rule.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "start") {
                composable("start") {}
                composable("map/{projectId}") { entry ->
                    val projectId = entry.arguments!!.getString("projectId")!!.toLong()
                    val stations by vm.getStations(projectId).collectAsState()
                    val tileSourceType by vm.tileSourceType.collectAsState()
                    // The trailing lambda is the screen's back action, which pops the map off the
                    // stack.
                    MapScreen(stations, tileSourceType, projectId, nav) { nav.popBackStack() }
                }
                composable("capture/{projectId}/{stationId}") {}
            }
        }
        // Navigation has to run on the UI thread.
        rule.runOnUiThread { nav.navigate("map/$p") }
        // Exactly three markers are expected, because C has no coordinates and gets none.
        rule.waitUntil(60_000) { mapView()?.overlays?.count { it is Marker } == 3 }
        assertEquals(setOf("A", "B", "D"), mapView()!!.overlays.filterIsInstance<Marker>().map { it.title }.toSet())
        // The legend is looked up by its string resource, so the check holds in any locale.
        rule.onNodeWithText(rule.activity.getString(R.string.map_legend)).assertExists()
        rule.onNodeWithText("IGU-16").assertExists() // the legend names the primary instrument, as the marker does

        tap("A")
        // The info window shows the whole instrument string, while the legend shows only one entry
        // of it.
        rule.onNodeWithText(rule.activity.getString(R.string.map_instrument, "SmartSolo IGU-16, Geospace GSX")).assertExists()
        rule.onNodeWithText(rule.activity.getString(R.string.map_view_records)).performClick()
        rule.waitForIdle()
        // The route is compared as its template, and the id has to match what station() returned
        // for A.
        assertEquals("capture/{projectId}/{stationId}" to a, openedStation())

        // Back to the map before the next tap, so the map's marker overlays are the ones that get
        // tapped.
        rule.runOnUiThread { nav.popBackStack() }
        // D sits 0.00001° from B in both axes, so both pins draw at the same pixels and a single
        // tap hits both.
        tap("B") // B and D overlap: a picker lists both
        rule.onNodeWithText(rule.activity.getString(R.string.map_overlap_title)).assertExists()
        // Picking D in the list opens D's records, not B's.
        rule.onNodeWithText("D").performClick()
        rule.waitForIdle()
        assertEquals("capture/{projectId}/{stationId}" to d, openedStation())
    }
}
