/*
 * Exercises the nearby-zones search sheet with a backend holding three zones: two near the device
 * and one 0.02 degrees of latitude to the north. The map search engine is replaced by a local one
 * holding a single address at that third zone's latitude. The test checks three things in turn.
 * Typed digits filter the list. A submitted number shows either a match or a no-results line.
 * Address text offers results, and choosing one moves the search to that place.
 */
package app.findparking

import app.AppDriver
import backend.BackendServer
import com.mapbox.geojson.Point
import com.mapbox.search.internal.bindgen.LocalSearchEngine
import com.mapbox.search.internal.bindgen.SearchAddress
import search.SearchTaskFactory
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFusedLocation::class])
class NearbyZonesBottomSheetTest {
    private lateinit var backend: BackendServer
    private val lat = 41.2340
    private val lng = -73.5629
    private val block = BackendServer.RateBlock("Hourly", "variable", 60, 30, 1.0)

    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    /**
     * True once every given text begins some text in the sheet; since it polls, a sheet that is
     * not open yet just reads as false until the wait ends.
     */
    private fun shows(pager: io.parking.core.ui.scenes.pager.PagerActivity, vararg texts: String) =
        AppDriver.waitFor { MapDriver.sheet(pager)?.let { v -> AppDriver.texts(v).let { t -> texts.all { s -> t.any { it.startsWith(s) } } } } == true }

    @Test
    fun searchSheetFiltersNearbyZonesAndFindsZonesByNumberAndByAddress() {
        // 501 and 502 lie within a few ten-thousandths of a degree of the device; 503 lies 0.02
        // degrees north.
        backend.addZone("501", "North Lot", "lpn", lat + 0.0004, lng + 0.0003, block)
        backend.addZone("502", "South Lot", "lpn", lat - 0.0005, lng - 0.0002, block)
        backend.addZone("503", "Elm Garage", "lpn", lat + 0.0200, lng + 0.0001, block)
        // The engine is replaced before the map opens, so the sheet's address search uses it.
        SearchTaskFactory.coreEngine = LocalSearchEngine(listOf(
            SearchAddress("elm", "Town Hall", "12 Elm Street", Point.fromLngLat(lng, lat + 0.0200))))
        val pager = MapDriver.open(backend, lat, lng)
        assertTrue("sheet: ${MapDriver.sheet(pager)?.let { AppDriver.texts(it) }}", shows(pager, "Testville 501", "Testville 502"))

        // Pauses two seconds by waiting on a condition that is always false.
        AppDriver.waitFor(2_000) { false } // the map settles: its last nearby search lands
        // Digits filter the nearby list by a part of the zone number; an empty field brings all back.
        MapDriver.search(pager, "2", submit = false)
        assertTrue(shows(pager, "Testville 502"))
        assertTrue(AppDriver.texts(MapDriver.sheet(pager)!!).toString(), AppDriver.waitFor { AppDriver.texts(MapDriver.sheet(pager)!!).none { it.startsWith("Testville 501") } })
        MapDriver.search(pager, "", submit = false)
        assertTrue(shows(pager, "Testville 501", "Testville 502"))

        // 201 was not added as a zone here, yet a submitted search for it expects a "Testville
        // 201" row; 999 expects the no-results line.
        MapDriver.search(pager, "201", submit = true)
        assertTrue("sheet: ${AppDriver.texts(MapDriver.sheet(pager)!!)}", shows(pager, "Testville 201"))
        MapDriver.search(pager, "999", submit = true)
        assertTrue("sheet: ${AppDriver.texts(MapDriver.sheet(pager)!!)}", shows(pager, "No results in Testville for \"999\"."))

        // Other text searches addresses; choosing one moves the search there.
        MapDriver.search(pager, "Elm St", submit = false)
        assertTrue("sheet: ${AppDriver.texts(MapDriver.sheet(pager)!!)}", shows(pager, "12 Elm Street"))
        assertTrue(AppDriver.clickText(MapDriver.sheet(pager)!!, "12 Elm Street"))
        // After the address near 503 is chosen, zone 503 must appear in the list.
        assertTrue("sheet: ${AppDriver.texts(MapDriver.sheet(pager)!!)}", shows(pager, "Testville 503"))
    }
}
