// Stand-in for a PDF viewer that no registry serves: it counts pages with PDFBox.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import org.apache.pdfbox.Loader
import java.io.InputStream

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var pageCount = 0
    private var onPageChange: OnPageChangeListener? = null

    fun fromStream(stream: InputStream) = Configurator(stream)

    fun jumpTo(page: Int) {
        onPageChange?.onPageChanged(page, pageCount)
    }

    inner class Configurator(private val stream: InputStream) {
        private var defaultPage = 0
        private var onLoad: OnLoadCompleteListener? = null

        fun enableSwipe(enable: Boolean) = this
        fun swipeHorizontal(horizontal: Boolean) = this
        fun enableDoubletap(enable: Boolean) = this
        fun defaultPage(page: Int) = apply { defaultPage = page }
        fun spacing(spacing: Int) = this
        fun onLoad(listener: OnLoadCompleteListener) = apply { onLoad = listener }
        fun onPageChange(listener: OnPageChangeListener) = apply { onPageChange = listener }

        /**
         * Here the count, the load callback and the first page change all run synchronously,
         * whereas the library decodes in the background.
         */
        fun load() {
            pageCount = Loader.loadPDF(stream.use { it.readBytes() }).use { it.numberOfPages }
            onLoad?.loadComplete(pageCount)
            jumpTo(defaultPage)
        }
    }
}
