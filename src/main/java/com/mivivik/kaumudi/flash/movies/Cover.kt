/*
 * Holds one issue's date string, which names that issue's cover and PDF files on the server.
 */
package com.mivivik.kaumudi.flash.movies

class Cover(var dateString:String)
