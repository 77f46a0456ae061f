/*
 * Answers FileService queries by delegating each one to a MediaResolver built from the given
 * Context; getMedia picks the album query that matches the MediaType.
 */
package com.lorrorix.chromecast.service

import android.content.Context
import com.lorrorix.chromecast.model.repository.MediaResolver

class FileHandler(context: Context) : FileService() {
    private val mediaResolver: MediaResolver = MediaResolver(context)
    override fun getAudio(): List<Audio> {
        return mediaResolver.getAlbumAudio()
    }

    override fun getAudioAlbumArtImage(audioAlbumID: Long): String {
        return mediaResolver.getAudioAlbumArtImage(audioAlbumID)
    }

    override fun getMedia(mediaType: MediaType): List<Album> {
        if (mediaType == MediaType.Video)
            return mediaResolver.getAlbumVideo()
        if (mediaType == MediaType.Photo)
            return mediaResolver.getAlbumPhoto()
        // Any other media type gives an empty list rather than an error.
        return emptyList()
    }
}
