// Stand-in for the PDF viewer's listeners.
package com.github.barteksc.pdfviewer.listener

fun interface OnLoadCompleteListener {
    fun loadComplete(nbPages: Int)
}

interface OnPageChangeListener {
    fun onPageChanged(page: Int, pageCount: Int)
}
