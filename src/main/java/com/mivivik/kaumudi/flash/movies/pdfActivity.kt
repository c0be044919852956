/*
 * Downloads the issue PDF named by the "dt" extra and shows it in a viewer that swipes
 * horizontally, with an interstitial ad shown now and then as pages change. onCreate starts
 * loadPDF before setting up the ad, then requests the first interstitial. Whenever an ad is
 * closed, the listener requests the next one. loadPDF downloads and configures the viewer on its
 * own thread and runs the actual load on the UI thread. adCheck counts page changes between ad
 * showings.
 */
package com.mivivik.kaumudi.flash.movies

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import java.io.IOException
import java.net.URL

class pdfActivity : AppCompatActivity() {

    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Page changes since the last ad was shown. It is reset to 0 only when an ad actually shows.
     */
    var adCheck:Int=0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf)
        supportActionBar?.hide()
        if (intent.hasExtra("dt")) {
            val str = intent.getStringExtra("dt")
            // Without the extra, nothing is loaded and the progress bar stays visible, because
            // only onLoad hides it.
            loadPDF(str!!)
        }

        MobileAds.initialize(this) {}
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = resources.getString(R.string.google_interstitial_unit_id)
        mInterstitialAd.adListener = object: AdListener() {
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    fun loadPDF(dt: String) {
        // For dt "abc" this gives server()+"/ios/movies/files/abc/abc_0.pdf".
        val url = "${server()}/ios/movies/files/$dt/"+dt+"_0.pdf"
        Thread(Runnable {
            val inputStream = try {
                // The whole file is read into memory on this background thread before the viewer
                // receives it.
                URL(url).readBytes().inputStream()
            } catch (e: IOException) {
                return@Runnable runOnUiThread {
                    Toast.makeText(this, "Load PDF failed with message : " + e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
            val pdfView: PDFView = findViewById(R.id.myPDF)
            pdfView.fromStream(inputStream).enableSwipe(true).swipeHorizontal(true).enableDoubletap(true).defaultPage(0).spacing(0)
                .onLoad(OnLoadCompleteListener {
                    Handler(Looper.getMainLooper()).post(Runnable {
                        val progressBar: ProgressBar = findViewById(R.id.progressBar)
                        progressBar.setVisibility(View.INVISIBLE)
                    })
                }).onPageChange(object : OnPageChangeListener {
                    override fun onPageChanged(page: Int, pageCount: Int) {
                        // The increment happens after the comparison, so the test first passes
                        // when adCheck was 11, on the 12th change. If no ad is loaded by then, the
                        // counter keeps climbing and every later page change checks again.
                        if (adCheck++ > 10) {
                            Handler(Looper.getMainLooper()).post(Runnable {
                                if (mInterstitialAd.isLoaded()) {
                                    adCheck = 0
                                    mInterstitialAd.show()
                                }
                            })
                        }
                    }
                }).let { configurator -> runOnUiThread { configurator.load() } }
        }).start()
    }
}
