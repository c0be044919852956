/*
 * Shows a grid of magazine covers fetched from the server and opens the tapped issue in
 * pdfActivity. onCreate starts fetchCoverList, whose OkHttp callback runs off the UI thread and
 * passes the body to handleServerResponse. That method parses on the worker thread, then posts to
 * the main looper to fill coverList and wire up the grid. coverAdapter reads the same coverList
 * and builds each cover image URL from an entry's date string, and a tapped cell passes that
 * string to pdfActivity as the "dt" extra. Network failures, HTTP error statuses and JSON parse
 * errors all end in the same short toast.
 */
package com.mivivik.kaumudi.flash.movies

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

// The magazine's server; the system property "server" overrides it
fun server(): String = System.getProperty("server", "http://203.0.113.10")

class MainActivity : AppCompatActivity() {

    lateinit var  mAdView:AdView

    // Gains one Cover per inner array on each successful response, and is never cleared. The
    // adapter and the click listener both index into this same list.
    var coverList:ArrayList<Cover> = ArrayList<Cover>()
    // Assigned on the worker thread, then read by the runnable posted to the main thread.
    var coversJSONArray:JSONArray = JSONArray()

    var adapter:coverAdapter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        supportActionBar?.hide()

        // The request is asynchronous, so the ad setup below runs without waiting for the cover
        // list.
        fetchCoverList()

        mAdView= findViewById(R.id.adView)
        MobileAds.initialize(this) {}
        val adRequest: AdRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    fun fetchCoverList() {

        val url: String =
            server() + "/ios/movies/magazine_list_2.php"
        // toHttpUrlOrNull returns null for an invalid URL, for example when the server property
        // has no http scheme, and the !! then throws.
        val urlBuilder: HttpUrl.Builder = url.toHttpUrlOrNull()!!.newBuilder()

        val url2: String = urlBuilder.build().toString()
        val request: Request = Request.Builder().url(url2).build()

        val client: OkHttpClient = OkHttpClient()
        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on a worker thread; a toast needs the UI thread
                runOnUiThread {
                    Toast.makeText(this@MainActivity,"Fetch cover list failed with message : "+e.localizedMessage,Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // string() consumes the body, and it is read before the status is checked, so
                // error responses are read too.
                val body = response.body!!.string()
                // A non-2xx status goes through onFailure, so the toast ends in, for example,
                // "HTTP 404".
                if (!response.isSuccessful) return onFailure(call, IOException("HTTP " + response.code))
                try {
                    handleServerResponse(body)
                } catch (e: JSONException) {
                    // Only a parse error raised on this worker thread is caught here, and it is
                    // reported through the same toast.
                    onFailure(call, IOException(e.message))
                }
            }
        })
    }

    fun handleServerResponse(responseBody:String) {
        // JSON string to JSON Array
        coversJSONArray = JSONArray(responseBody)
        // Views and coverList are touched only inside this main-thread runnable.
        Handler(Looper.getMainLooper()).post(Runnable {
            var dateString:String
            for (i in 0 until coversJSONArray.length()) {
                // Each element must itself be an array whose first item is a string. For example,
                // [["abc", ...]] yields one Cover with dateString "abc".
                val dateJSONArray = coversJSONArray.get(i) as JSONArray
                dateString = dateJSONArray.get(0) as String
                coverList.add(Cover(dateString))
            }

            // A new adapter is built over the shared list on every response.
            adapter = coverAdapter(this,coverList)
            val gridView = findViewById<GridView>(R.id.PhotoGridView)
            gridView.adapter = adapter

            gridView.onItemClickListener =
                AdapterView.OnItemClickListener{ parent: AdapterView<*>, view: View, position: Int, id: Long ->
                    val intent1 = Intent(applicationContext, pdfActivity::class.java)
                    intent = intent1
                    // position equals the coverList index because getCount and getItem read this
                    // same list.
                    val dateString = coverList.get(position).dateString
                    intent1.putExtra("dt",dateString)
                    startActivity(intent1)
                }
        })
    }

    class coverAdapter internal constructor(context: Context, coverList:ArrayList<Cover>) : BaseAdapter() {

        var coverList:ArrayList<Cover> = ArrayList<Cover>()
        var context:Context? = null

        init {
            this.context = context
            this.coverList = coverList
        }

        override fun getCount(): Int {
            return coverList.size
        }

        override fun getItem(i:Int):Any {
            return coverList.get(i)
        }

        override fun getItemId(i:Int):Long {
            return i.toLong()
        }

        override fun getView(i:Int, view:View?, viewGroup:ViewGroup?):View {
            // Each call inflates a new cell; the view passed in for reuse is ignored.
            val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val cell = inflater.inflate(R.layout.grid_view_cell,null)

            val coverDateString = coverList.get(i).dateString

            // For dateString "abc" this gives server()+"/ios/movies/files/abc/abc_0.jpg".
            // pdfActivity reads the PDF from the same folder as abc_0.pdf.
            val url = server()+"/ios/movies/files/"+coverDateString+"/"+coverDateString+"_0.jpg"
            Glide.with(context!!).load(url).into(cell.findViewById<ImageView>(R.id.imgCover))

            return cell
        }
    }
}
