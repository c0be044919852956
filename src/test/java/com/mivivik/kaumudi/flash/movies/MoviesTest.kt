/*
 * Robolectric tests drive MainActivity and pdfActivity against a local HTTP file server and the
 * stub PDF viewer and ad classes. Before each MoviesTest case, serve starts a server over
 * src/test/resources/server and puts its base URL in the "server" system property. browse launches
 * the main activity and waits for its covers, and open taps a grid cell and builds the pdfActivity
 * that tap started. Every wait goes through waitFor, which keeps running the paused main looper so
 * that posted callbacks fire.
 */
package com.mivivik.kaumudi.flash.movies

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import com.github.barteksc.pdfviewer.PDFView
import com.sun.net.httpserver.SimpleFileServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.net.InetSocketAddress
import java.nio.file.Path
import java.time.Duration

/**
 * Tries up to 1000 times: it advances the main looper's clock by 20 ms so due work runs, checks,
 * then sleeps 10 ms of real time so background threads can progress.
 */
fun waitFor(condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

fun toast(): String {
    waitFor { getTextOfLatestToast() != null }
    // Resetting makes the next call wait for a new toast instead of returning this one again.
    return getTextOfLatestToast().also { ShadowToast.reset() }
}

// Starts MainActivity from the launcher and waits for every cover.
fun browse(): MainActivity {
    val launcher = getApplication().packageManager.getLaunchIntentForPackage(getApplication().packageName)
    val main = buildActivity(MainActivity::class.java, launcher).setup().get()
    // Done only when the grid has cells and every cell has a drawable.
    waitFor { covers(main).run { isNotEmpty() && all { it != null } } }
    return main
}

/**
 * Reads only the cells the grid has laid out as child views; each child is cast to ImageView.
 */
fun covers(main: MainActivity) = main.findViewById<GridView>(R.id.PhotoGridView)
    .run { (0 until childCount).map { (getChildAt(it) as ImageView).drawable } }

// Taps a cell and waits for the issue it opens.
fun open(main: MainActivity, cell: Int): pdfActivity {
    val grid = main.findViewById<GridView>(R.id.PhotoGridView)
    grid.performItemClick(grid.getChildAt(cell), cell, 0)
    // Robolectric records the started intent without launching it, so the activity is built from
    // that intent here.
    val pdf = buildActivity(pdfActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    // Loading is treated as finished once the progress bar turns INVISIBLE.
    waitFor { pdf.findViewById<ProgressBar>(R.id.progressBar).visibility == View.INVISIBLE }
    return pdf
}

// The start (README.md)
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val main = browse()
        for ((i, cover) in covers(main).withIndex())
            println("${main.coverList[i].dateString}: cover ${cover.intrinsicWidth}x${cover.intrinsicHeight}")
        // Without the "tap" property the run ends after printing the covers.
        val tap = System.getProperty("tap") ?: return
        val pdf = open(main, tap.toInt())
        println("${pdf.intent.getStringExtra("dt")}: ${pdf.findViewById<PDFView>(R.id.myPDF).pageCount} pages")
    }
}

@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    @Before
    fun serve() {
        // Port 0 lets the system pick a free port, which is read back below.
        val server = SimpleFileServer.createFileServer(InetSocketAddress("127.0.0.1", 0),
            Path.of("src/test/resources/server").toAbsolutePath(), SimpleFileServer.OutputLevel.NONE)
        server.start()
        System.setProperty("server", "http://127.0.0.1:${server.address.port}")
    }

    @Test
    fun browsingShowsEachIssuesCoverInTheListsOrder() {
        // the served covers are 3x4 and 5x4 pixels
        assertEquals(listOf(3, 5), covers(browse()).map { 4 * it.intrinsicWidth / it.intrinsicHeight })
    }

    @Test
    fun aFailedFetchShowsAToast() {
        val served = System.getProperty("server")
        // no server, an error status, a body that is no JSON list
        for (server in listOf("http://127.0.0.1:1", "$served/none", "$served/?")) {
            // This overwrites the property, but serve sets it again before the next test.
            System.setProperty("server", server)
            buildActivity(MainActivity::class.java).setup()
            assertTrue(toast().startsWith("Fetch cover list failed with message : "))
        }
    }

    @Test
    fun tappingACoverOpensItsIssue() {
        val pdf = open(browse(), 0)
        assertEquals(pdfActivity::class.java.name, pdf.intent.component!!.className)
        assertEquals("2020-01-12", pdf.intent.getStringExtra("dt"))
        assertEquals(3, pdf.findViewById<PDFView>(R.id.myPDF).pageCount)
        // Reopens with the same intent but dt set to "none" and expects the load to fail.
        buildActivity(pdfActivity::class.java, pdf.intent.putExtra("dt", "none")).setup()
        assertTrue(toast().startsWith("Load PDF failed with message : "))
    }

    @Test
    fun theInterstitialShowsAfterADozenPageTurns() {
        val pdf = open(browse(), 0)
        val view = pdf.findViewById<PDFView>(R.id.myPDF)
        // round 2: a closed ad was loaded again
        repeat(2) {
            // Page changes to page 1 until adCheck reaches 11, whatever it was at the start of the
            // round.
            repeat(11 - pdf.adCheck) { view.jumpTo(1) }
            // Lets any work posted by the page changes run before adCheck is read.
            shadowOf(getMainLooper()).idle()
            assertEquals(11, pdf.adCheck)
            // The twelfth change is expected to bring adCheck back to 0.
            view.jumpTo(2)
            shadowOf(getMainLooper()).idle()
            assertEquals(0, pdf.adCheck)
        }
    }
}
