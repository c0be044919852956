package com.mivivik.kaumudi.flash.movies

class Cover(dateString:String) {
    var dateString:String=""

    init {
        this.dateString = dateString
    }
}
