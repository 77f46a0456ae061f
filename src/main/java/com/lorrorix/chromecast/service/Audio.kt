package com.lorrorix.chromecast.service

/**
 * One music row of MediaStore. id is the row ID as text, path the DATA file path, albumId the
 * ALBUM_ID column as text. Column values may be null.
 */
data class Audio(
    val id: String,
    val path: String?,
    val title: String?,
    val mediaType: MediaType,
    val album: String?,
    val albumId: String?,
    val artist: String?,
    val albumArt: String,
    val albumArtist: String?,
    val duration: Long,
    val name: String?
)
