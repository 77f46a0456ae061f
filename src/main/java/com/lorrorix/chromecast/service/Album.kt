package com.lorrorix.chromecast.service

/** The media of one RELATIVE_PATH; name is the bucket display name, path the relative path. */
data class Album(val name: String?, val path: String?, val listMedia: ArrayList<Media>)
