/*
 * Abstract contract for reading the audio list, a String for an album's art by album ID, and media
 * of one kind grouped into albums.
 */
package com.lorrorix.chromecast.service

abstract class FileService {
    abstract fun getAudio(): List<Audio>

    abstract fun getAudioAlbumArtImage(audioAlbumID: Long): String

    abstract fun getMedia(mediaType: MediaType): List<Album>
}
