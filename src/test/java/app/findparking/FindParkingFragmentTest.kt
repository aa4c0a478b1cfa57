/*
 * Drives the find-parking map end to end under Robolectric against a local backend.
 * ShadowFusedLocation makes the fused location client answer from the LocationManager's simulated
 * GPS location. MapDriver grants or withholds permission, places the device, signs in and opens
 * the pager's map page. The tests then tap zones and points of interest and answer the location
 * permission prompt by hand. Each test registers the shadow in @Config and calls MapDriver.open
 * after starting a backend, because the other MapDriver calls find the map fragment inside that
 * opened pager.
 */
package app.findparking

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.AppDriver
import app.resources.ViewIds
import backend.BackendServer
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.locationcomponent.location
import com.passportparking.mobile.parkwhiteplains.R
import io.parking.core.ui.activities.controller.ControllerActivity
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.ui.scenes.pager.PagerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

/** The fused location client answered from the LocationManager's last GPS fix (Robolectric's shadow). */
@Implements(LocationServices::class)
class ShadowFusedLocation {
    companion object {
        /**
         * Both overloads, for an Activity and for a Context, return the same kind of proxy, so the
         * app reads the simulated location whichever way it obtains the client.
         */
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = client(activity)

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client(context)

        /**
         * A dynamic proxy implements the client interface with no real implementation behind it:
         * location reads answer with an already-completed task, and every other Task-returning
         * call fails.
         */
        private fun client(context: Context) = Proxy.newProxyInstance(
            FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)
        ) { proxy, method, args ->
            when {
                // The last GPS location is read at call time, so a permission granted later in a
                // test takes effect; if the read throws SecurityException, the task completes with
                // null rather than failing.
                method.name == "getLastLocation" || method.name == "getCurrentLocation" -> Tasks.forResult(
                    try { context.getSystemService(LocationManager::class.java).getLastKnownLocation(LocationManager.GPS_PROVIDER) }
                    catch (e: SecurityException) { null })
                // equals and hashCode use identity; returning null from hashCode would fail when
                // it is unboxed to an int.
                method.name == "equals" -> proxy === args!![0]
                method.name == "hashCode" -> System.identityHashCode(proxy)
                // Any other Task call fails with the method name as its message, which shows which
                // unhandled call the app made; methods that return no Task get null.
                method.returnType == Task::class.java -> Tasks.forException<Any>(UnsupportedOperationException(method.name))
                else -> null
            }
        } as FusedLocationProviderClient
    }
}

/** Opens the home pager's map as a signed-in person standing at (lat, lng), and works the map. */
object MapDriver {
    /**
     * With granted false the permissions stay withheld, but the GPS location is still set, ready
     * for a grant made later in the test.
     */
    fun open(backend: BackendServer, lat: Double, lng: Double, granted: Boolean = true): PagerActivity {
        val app = RuntimeEnvironment.getApplication()
        if (granted) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // The user is signed in before launch, so following MainActivity can reach PagerActivity.
        AppDriver.signIn(backend)
        val pager = AppDriver.followTo(AppDriver.launch(MainActivity::class.java), PagerActivity::class.java)
        // Waits until the map fragment has a view; if it never does, the failure message lists
        // every text visible in the pager.
        check(AppDriver.waitFor { fragment(pager)?.view != null }) { "no map page: ${AppDriver.texts(pager)}" }
        pager.showPage(PagerActivity.Page.FIND_PARKING)
        return pager
    }

    /**
     * Looks up the fragment tagged "f0"; the result is null while no such fragment exists, and the
     * cast throws if the tag belongs to another type.
     */
    fun fragment(pager: PagerActivity) = pager.supportFragmentManager.findFragmentByTag("f0") as FindParkingFragment?

    fun map(pager: PagerActivity) =
        fragment(pager)!!.requireView().findViewById<ViewGroup>(ViewIds.mapContainer).getChildAt(0) as MapView

    /**
     * Collects the number property of each feature in the style's "zones" GeoJSON source, sorted;
     * the list is empty until the style and source exist, so waitFor can poll it.
     */
    fun zoneNumbers(pager: PagerActivity): List<String> =
        map(pager).getMapboxMap().getStyle()?.getSourceAs<GeoJsonSource>("zones")?.features
            ?.map { it.getStringProperty("number") }.orEmpty().sorted()

    /**
     * The nearby-zones sheet's view sits two child fragment managers deep, under the sheet
     * manager's tag; any missing link gives null instead of an error.
     */
    fun sheet(pager: PagerActivity) = fragment(pager)?.childFragmentManager
        ?.findFragmentByTag("FIND_PARKING_BOTTOM_SHEET_MANAGER_FRAGMENT")?.childFragmentManager?.fragments
        ?.firstOrNull { it is NearbyZonesBottomSheet }?.view

    /** Types into the search sheet's field, and taps its "Search for" row when [submit]. */
    fun search(pager: PagerActivity, text: String, submit: Boolean) {
        check(AppDriver.waitFor { sheet(pager) != null }) { "no search sheet" }
        sheet(pager)!!.findViewById<android.widget.EditText>(ViewIds.searchZonesEditText).setText(text)
        // With submit false only the text changes, and the sheet reacts to the typing; with submit
        // true the suggestions row is clicked as a whole view.
        if (submit) sheet(pager)!!.findViewById<android.view.View>(ViewIds.searchZoneSuggestions).performClick()
    }

    /** A finger tap on the map at that place. */
    fun tap(pager: PagerActivity, lat: Double, lng: Double) {
        val view = map(pager)
        // Converts the place to screen pixels using the camera's current position, so the tap
        // lands where the point is drawn now; Point takes longitude first.
        val pixel = view.getMapboxMap().pixelForCoordinate(Point.fromLngLat(lng, lat))
        val t = SystemClock.uptimeMillis()
        // Both events share down time t and event time t + 50 at the same pixel, which reads as
        // one tap rather than a drag.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, action, pixel.x.toFloat(), pixel.y.toFloat(), 0))
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFusedLocation::class])
class FindParkingFragmentTest {
    private lateinit var backend: BackendServer
    /**
     * The device position used by every test; zones and points of interest are placed relative to
     * it.
     */
    private val lat = 41.2340
    private val lng = -73.5629

    /**
     * A fresh backend for each test, stopped afterwards, so zones and settings added in one test
     * do not carry into the next.
     */
    @Before
    fun startBackend() {
        backend = AppDriver.startBackend()
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun zonesShowOnTheMapAndParkHereOpensTheCreateSessionScreen() {
        // The zone sits exactly at the device position, so the map centred there shows it and a
        // tap on that spot hits it.
        backend.addZone("501", "North Lot", "lpn", lat, lng, BackendServer.RateBlock("Hourly", "variable", 60, 30, 1.0))
        val pager = MapDriver.open(backend, lat, lng)
        // Polls until the zones source holds 501, which happens only after the map's zone search
        // has come back from the backend.
        assertTrue(AppDriver.waitFor { "501" in MapDriver.zoneNumbers(pager) })
        MapDriver.tap(pager, lat, lng)
        // Held as a lambda so each poll looks up the detail sheet afresh.
        val sheet = { MapDriver.fragment(pager)!!.childFragmentManager.findFragmentByTag("ZONE_DETAIL_BOTTOM_SHEET_FRAGMENT")?.view }
        assertTrue("shows: ${AppDriver.texts(pager)}", AppDriver.waitFor { sheet()?.let { "North Lot" in AppDriver.texts(it) } == true })
        sheet()!!.findViewById<View>(R.id.park_button).performClick()
        // Confirms a dialog only if one is showing after the park tap, so the test passes with or
        // without that dialog.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        // The park action is judged by the next activity the pager asked to start; Robolectric
        // does not start it, so the test launches that intent itself on the next lines.
        val started = shadowOf(pager).nextStartedActivity
        assertEquals(ControllerActivity.Companion.ControllerType.CREATE_SESSION_CONTROLLER, started.getSerializableExtra("CONTROLLER_KEY"))
        val create = AppDriver.launch(ControllerActivity::class.java, started)
        // The create-session screen must show the zone number somewhere in its texts.
        assertTrue(AppDriver.texts(create).toString(), AppDriver.waitFor { AppDriver.texts(create).any { "501" in it } })
    }

    @Test
    fun poiDetailsOpenTheBookingLink() {
        // Two points of interest: Bike Hub 0.003 degrees of latitude south of the device, and
        // Charger Plaza right on it with a booking link and an English link title; GeoJSON
        // coordinates are longitude first.
        backend.setSetting("static_pois_geo_json", """{"type":"FeatureCollection","features":[{"type":"Feature",
            "geometry":{"type":"Point","coordinates":[$lng,${lat - 0.003}]},"properties":{"name":"Bike Hub","address":"9 Gear Rd","spaces":2}},
            {"type":"Feature","geometry":{"type":"Point","coordinates":[$lng,$lat]},"properties":{"name":"Charger Plaza",
            "address":"1 Volt St","spaces":4,"link":"https://book.example/plaza","link_title":{"en":"Book now"}}}]}""")
        val pager = MapDriver.open(backend, lat, lng)
        // Both features must be in the staticPOIs source before any tap.
        assertTrue(AppDriver.waitFor { MapDriver.map(pager).getMapboxMap().getStyle()?.getSourceAs<GeoJsonSource>("staticPOIs")?.features?.size == 2 })
        val sheet = { MapDriver.fragment(pager)!!.childFragmentManager.findFragmentByTag(PoiDetailSheetFragment.POI_DETAIL_BOTTOM_SHEET_FRAGMENT) }
        // A second point tapped after the first one's sheet is closed (the map re-centred on the first) opens its own sheet.
        MapDriver.tap(pager, lat - 0.003, lng)
        assertTrue(AppDriver.waitFor { sheet()?.view?.let { "Bike Hub" in AppDriver.texts(it) } == true })
        sheet()!!.requireView().findViewById<View>(ViewIds.poiCloseButton).performClick()
        // Taps the second point, at the device position, after the first point's sheet has been
        // closed.
        MapDriver.tap(pager, lat, lng)
        // Passes only when the sheet shows the name, the address and the link title together.
        assertTrue("shows: ${AppDriver.texts(pager)}", AppDriver.waitFor {
            sheet()?.view?.let { AppDriver.texts(it).containsAll(listOf("Charger Plaza", "1 Volt St", "Book now")) } == true
        })
        // The book button must start an ACTION_VIEW intent whose data is the link from the
        // feature.
        sheet()!!.requireView().findViewById<android.view.View>(ViewIds.poiBookButton).performClick()
        val started = shadowOf(pager).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://book.example/plaza", started.dataString)
    }

    @Test
    fun withoutLocationPermissionTheMapStaysAtTheDefaultLocationUntilTheRequestIsGranted() {
        backend.addZone("501", "North Lot", "lpn", lat, lng, BackendServer.RateBlock("Hourly", "variable", 60, 30, 1.0))
        // No permission at start, though the simulated GPS location is already in place.
        val pager = MapDriver.open(backend, lat, lng, granted = false)
        val center = { MapDriver.map(pager).getMapboxMap().cameraState.center }
        // Points match within 0.01 degrees on each axis, enough to tell the default location from
        // the device, which differ by 0.2 degrees in both latitude (41.2340 against 41.0340) and
        // longitude.
        val near = { p: Point, la: Double, ln: Double -> Math.abs(p.latitude() - la) < 0.01 && Math.abs(p.longitude() - ln) < 0.01 }
        // The camera starts at the operator's default location from the settings (the backend's 41.0340, -73.7629).
        assertTrue("camera: ${center()}", AppDriver.waitFor { near(center(), 41.0340, -73.7629) })
        // The search field takes zone numbers only: no address search is offered.
        assertEquals(InputType.TYPE_CLASS_NUMBER, MapDriver.sheet(pager)!!.findViewById<android.widget.EditText>(ViewIds.searchZonesEditText).inputType)

        // The location button asks for the permission; a refusal leaves the map where it is.
        val fab = { MapDriver.fragment(pager)!!.requireView().findViewById<View>(R.id.myLocationFAB) }
        fab().performClick()
        // Robolectric records the permission request instead of prompting, so the test reads it
        // back and answers it by calling onRequestPermissionsResult directly.
        val asked = shadowOf(pager).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(ACCESS_FINE_LOCATION))
        pager.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        // Waits a full second on a condition that is always false, so a camera move caused by the
        // denial would have time to show before the check.
        AppDriver.waitFor(1_000) { false }
        assertTrue("camera: ${center()}", near(center(), 41.0340, -73.7629))

        // Asked again and granted: the camera flies to the device and the zones in view around it are searched.
        fab().performClick()
        val again = shadowOf(pager).lastRequestedPermission
        // A second click makes a new request, so a denial does not stop the button from asking
        // again.
        assertTrue(again !== asked)
        // The grant is applied to the application before the result is delivered, so the location
        // reads that follow succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        pager.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue("camera: ${center()}", AppDriver.waitFor { near(center(), lat, lng) })
        // Once the camera has reached the device, the search of the zones in view must bring in
        // 501.
        assertTrue("zones: ${MapDriver.zoneNumbers(pager)}", AppDriver.waitFor { "501" in MapDriver.zoneNumbers(pager) })
    }
}
