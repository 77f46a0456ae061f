package com.lorrorix.chromecast.service

/** One photo or video: path is the MediaStore DATA file path. */
data class Media(val path: String?, val title: String?, val mediaType: MediaType)
