/*
 * Reads shared audio, image and video rows from the device media store through the context's
 * content resolver and turns them into the app's Audio, Media and Album objects. Each reader
 * builds a projection that depends on the Android version, runs one query sorted newest first,
 * walks the cursor once and logs every row. A failure while reading is printed, and whatever was
 * gathered before it is returned. The photo and video readers group rows into albums with two maps
 * filled in the same pass and joined after the cursor is closed. getAudioAlbumArtImage only builds
 * a URI string and runs no query.
 */
package com.lorrorix.chromecast.model.repository

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import com.lorrorix.chromecast.service.Album
import com.lorrorix.chromecast.service.Audio
import com.lorrorix.chromecast.service.Media
import com.lorrorix.chromecast.service.MediaType
import java.io.File

/**
 * InlinedApi is silenced because VOLUME_EXTERNAL and RELATIVE_PATH come from newer API levels;
 * they are compile-time strings, and the RELATIVE_PATH column is only put in a projection behind a
 * fromQ check.
 */
@SuppressLint("InlinedApi")
class MediaResolver(private val context: Context) {

    /**
     * Returns every music row with a non-zero duration as an Audio, newest first by DATE_ADDED. A
     * null cursor gives an empty list; a failure while reading keeps the rows read before it.
     */
    fun getAlbumAudio(): ArrayList<Audio> {
        val startTimeInMillis = System.currentTimeMillis()
        val audioList = ArrayList<Audio>()

        // Unlike the photo and video readers, the same volume-aware collection is used on every
        // Android version.
        val collection: Uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)

        // Audio has BUCKET_ID, BUCKET_DISPLAY_NAME and RELATIVE_PATH only from Android Q, so they
        // are asked for only there; before it they are logged as null.
        val fromQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        // listOfNotNull drops the null entries, so the projection has nine columns before Q and
        // twelve from Q.
        val projection = listOfNotNull(
            if (fromQ) MediaStore.Audio.AudioColumns.BUCKET_ID else null,
            if (fromQ) MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME else null,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DATA,
            if (fromQ) MediaStore.Audio.AudioColumns.RELATIVE_PATH else null,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.ALBUM_ARTIST
        ).toTypedArray()

        // DATE_ADDED DESC puts the newest rows first, and audioList keeps that order because rows
        // are only appended.
        val sortOrder = "${MediaStore.Audio.AudioColumns.DATE_ADDED} DESC"
        // The selection leaves out every row whose IS_MUSIC flag is 0; no selection arguments are
        // needed because the condition has no placeholders.
        val query: Cursor? = context.contentResolver.query(
            collection,
            projection,
            "${MediaStore.Audio.Media.IS_MUSIC} != 0",
            null,
            sortOrder
        )
        // Exceptions thrown while reading, such as getColumnIndexOrThrow failing on a missing
        // column, are caught below, so the method then returns whatever audioList holds at that
        // point.
        try {
            // use closes the cursor when the block ends, normally or by an exception; a null
            // cursor skips the block and leaves the list empty.
            query?.use { cursor ->
                val index_BUCKET_ID =
                    if (fromQ) cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.BUCKET_ID) else -1
                val index_BUCKET_DISPLAY_NAME =
                    if (fromQ) cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.BUCKET_DISPLAY_NAME) else -1
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val index_TITLE =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE)
                val index_DATA =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA)
                // As with the two bucket indexes above, -1 marks a column not projected before Q;
                // it is never passed to the cursor, since each read below repeats the fromQ check.
                val index_RELATIVE_PATH =
                    if (fromQ) cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.RELATIVE_PATH) else -1
                val index_ARTIST =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST)
                val index_DURATION =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION)
                val index_ALBUM =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM)
                val index_ALBUM_ID =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID)
                val index_DISPLAY_NAME =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME)
                val index_ALBUM_ARTIST =
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ARTIST)

                while (cursor.moveToNext()) {
                    val duration = cursor.getLong(index_DURATION)
                    // Zero-duration rows are skipped before anything else is read, so they reach
                    // neither the log nor the list.
                    if (duration == 0L) continue
                    val id = cursor.getLong(idColumn)
                    val bucketId = if (fromQ) cursor.getString(index_BUCKET_ID) else null
                    val bucketName = if (fromQ) cursor.getString(index_BUCKET_DISPLAY_NAME) else null
                    val displayName = cursor.getString(index_DISPLAY_NAME)
                    val title = cursor.getString(index_TITLE)
                    val path = cursor.getString(index_DATA)
                    val relativePath = if (fromQ) cursor.getString(index_RELATIVE_PATH) else null
                    val contentUri: Uri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    val artist = cursor.getString(index_ARTIST)
                    val album = cursor.getString(index_ALBUM)
                    val albumID = cursor.getString(index_ALBUM_ID)
                    val albumArtist = cursor.getString(index_ALBUM_ARTIST)
                    Log.d(
                        "MediaResolver",
                        "getAudios: id: $id, " +
                                "bucketID: $bucketId, " +
                                "bucketName: $bucketName, " +
                                "name: $displayName, " +
                                "tittle: $title, " +
                                "contentUri: $contentUri, " +
                                "imageUri: $path," +
                                "artist: $artist," +
                                "duration: $duration," +
                                "album: $album," +
                                "albumID: $albumID," +
                                "albumArtist: $albumArtist," +
                                "relativePath: $relativePath"
                    )

                    // The arguments are positional, so their order must match the Audio
                    // constructor; the row id is passed as a string and title is passed twice.
                    val audio = Audio(
                        id.toString(),
                        path,
                        title,
                        MediaType.Audio,
                        album,
                        albumID,
                        artist,
                        "",
                        albumArtist,
                        duration,
                        title
                    )
                    audioList.add(audio)
                }
                cursor.close()
            }
        } catch (e: Exception) {
            // The exception is printed and swallowed, and control goes on through finally to the
            // return with the partial list.
            e.printStackTrace()
        } finally {
            // finally runs on success and on failure alike, so the elapsed wall-clock time is
            // logged on every path through the try.
            query?.close()
            Log.d("MediaResolver", "total get time in Millis: ${System.currentTimeMillis() - startTimeInMillis}")
        }
        return audioList
    }

    /**
     * Returns one Album per image RELATIVE_PATH (before Android Q, per folder of DATA), each
     * holding its images newest first. A failure while reading is printed, and the albums gathered
     * so far are returned.
     */
    fun getAlbumPhoto(): ArrayList<Album> {
        val startTimeInMillis = System.currentTimeMillis()
        val albumArrayList = ArrayList<Album>()
        // The two maps share their keys: containerImages gathers each path's Media in row order,
        // and containerImageAlbum holds one Album per path. mutableMapOf keeps first-insertion
        // order, so albums come out ordered by their newest image.
        val containerImages = mutableMapOf<String, ArrayList<Media>>()
        val containerImageAlbum = mutableMapOf<String, Album>()

        // From Android Q the volume-aware collection is used, otherwise the legacy external URI.
        // RELATIVE_PATH exists only from Android Q too; before it the folder of DATA stands for it.
        val fromQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val collection: Uri = if (fromQ) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }

        // Six columns are projected before Q and seven from Q; unlike audio, the bucket columns
        // are asked for on every version.
        val projection = listOfNotNull(
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            if (fromQ) MediaStore.Images.ImageColumns.RELATIVE_PATH else null
        ).toTypedArray()

        val sortOrder = "${MediaStore.Images.ImageColumns.DATE_ADDED} DESC"
        // No selection is given, so every image row on the collection is read.
        val query: Cursor? = context.contentResolver.query(
            collection,
            projection,
            null,
            null,
            sortOrder
        )
        try {
            query?.use { cursor ->
                val index_BUCKET_ID =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_ID)
                val index_BUCKET_DISPLAY_NAME =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val index_TITLE =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.TITLE)
                val index_DATA =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA)
                // -1 marks RELATIVE_PATH as not projected before Q; the read below repeats the
                // fromQ check, so it is never used.
                val index_RELATIVE_PATH =
                    if (fromQ) cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.RELATIVE_PATH) else -1
                val index_DISPLAY_NAME =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME)

                while (cursor.moveToNext()) {
                    val id_image = cursor.getLong(idColumn)
                    val bucketId = cursor.getString(index_BUCKET_ID)
                    val bucketName = cursor.getString(index_BUCKET_DISPLAY_NAME)
                    val displayName = cursor.getString(index_DISPLAY_NAME)
                    val title = cursor.getString(index_TITLE)
                    val path = cursor.getString(index_DATA)
                    // Before Q the parent folder of DATA is the key, so
                    // /storage/emulated/0/DCIM/Camera/a.jpg gives /storage/emulated/0/DCIM/Camera;
                    // from Q the key is RELATIVE_PATH, such as DCIM/Camera/, so keys differ in
                    // form between versions.
                    val relativePath = if (fromQ) cursor.getString(index_RELATIVE_PATH) else File(path).parent
                    val contentUri: Uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id_image
                    )
                    Log.d(
                        "MediaResolver",
                        "getPhotos: id: $id_image, " +
                                "bucketID: $bucketId, " +
                                "bucketName: $bucketName, " +
                                "name: $displayName, " +
                                "tittle: $title, " +
                                "contentUri: $contentUri, " +
                                "imageUri: $path," +
                                "relativePath: $relativePath"
                    )

                    // The Album is replaced on every row of its path, so its name comes from the
                    // last, that is the oldest, row read for that path; replacing a value keeps
                    // the key at its first position. Its media list starts empty and is filled
                    // after the loop.
                    containerImageAlbum[relativePath] = Album(bucketName, relativePath, arrayListOf())
                    // The first row of a path creates its list and later rows append, so rows A/x,
                    // B/y, A/z in that order give A the list [x, z] and B the list [y].
                    if (containerImages[relativePath] == null) containerImages[relativePath] =
                        arrayListOf(Media(path, title, MediaType.Photo))
                    else containerImages[relativePath]?.add(Media(path, title, MediaType.Photo))
                }
                cursor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            query?.close()
            Log.d("MediaResolver", "total get time in Millis: ${System.currentTimeMillis() - startTimeInMillis}")
        }
        // This runs after finally, also when reading stopped partway. Each key is put into both
        // maps in the same loop pass, the Album first and then the Media, which is what the !!
        // lookup relies on.
        containerImageAlbum.forEach { album ->
            album.value.listMedia.addAll(containerImages[album.key]!!)
        }
        // values come out in the map's key order, so the result lists albums newest first by the
        // DATE_ADDED of their newest item.
        albumArrayList.addAll(containerImageAlbum.values)
        return albumArrayList
    }

    /**
     * Works like getAlbumPhoto on the video table: every video row, newest first, grouped into one
     * Album per RELATIVE_PATH (before Q, per folder of DATA), each Media tagged MediaType.Video. A
     * failure while reading is printed and the albums gathered so far are returned.
     */
    fun getAlbumVideo(): ArrayList<Album> {
        val startTimeInMillis = System.currentTimeMillis()
        val albumArrayList = ArrayList<Album>()
        val containerImages = mutableMapOf<String, ArrayList<Media>>()
        val containerImageAlbum = mutableMapOf<String, Album>()

        val fromQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        // As for photos, the volume-aware collection is used from Q and the legacy external URI
        // before it.
        val collection: Uri = if (fromQ) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }

        // Six columns before Q and seven from Q, because only RELATIVE_PATH depends on the
        // version.
        val projection = listOfNotNull(
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            if (fromQ) MediaStore.Video.VideoColumns.RELATIVE_PATH else null
        ).toTypedArray()

        val sortOrder = "${MediaStore.Video.VideoColumns.DATE_ADDED} DESC"
        val query: Cursor? = context.contentResolver.query(
            collection,
            projection,
            null,
            null,
            sortOrder
        )
        try {
            query?.use { cursor ->
                val index_BUCKET_ID =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_ID)
                val index_BUCKET_DISPLAY_NAME =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME)
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val index_TITLE =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE)
                val index_DATA =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA)
                val index_RELATIVE_PATH =
                    if (fromQ) cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.RELATIVE_PATH) else -1
                val index_DISPLAY_NAME =
                    cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val bucketId = cursor.getString(index_BUCKET_ID)
                    val bucketName = cursor.getString(index_BUCKET_DISPLAY_NAME)
                    val displayName = cursor.getString(index_DISPLAY_NAME)
                    val title = cursor.getString(index_TITLE)
                    val path = cursor.getString(index_DATA)
                    // Same key rule as for photos: RELATIVE_PATH from Q, otherwise the parent
                    // folder of DATA.
                    val relativePath = if (fromQ) cursor.getString(index_RELATIVE_PATH) else File(path).parent
                    val contentUri: Uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    Log.d(
                        "MediaResolver",
                        "getAudios: id: $id, " +
                                "bucketID: $bucketId, " +
                                "bucketName: $bucketName, " +
                                "name: $displayName, " +
                                "tittle: $title, " +
                                "contentUri: $contentUri, " +
                                "imageUri: $path," +
                                "relativePath: $relativePath"
                    )

                    // Same replace-then-append grouping as for photos: the album name comes from
                    // the oldest row of the path, while the media list keeps newest first.
                    containerImageAlbum[relativePath] = Album(bucketName, relativePath, arrayListOf())
                    if (containerImages[relativePath] == null) containerImages[relativePath] =
                        arrayListOf(Media(path, title, MediaType.Video))
                    else containerImages[relativePath]?.add(Media(path, title, MediaType.Video))
                }
                cursor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            query?.close()
            Log.d("MediaResolver", "total get time in Millis: ${System.currentTimeMillis() - startTimeInMillis}")
        }
        // Runs after finally even after a failure; both maps get each key in the same pass, the
        // Album before the Media, which the !! lookup relies on.
        containerImageAlbum.forEach { album ->
            album.value.listMedia.addAll(containerImages[album.key]!!)
        }
        albumArrayList.addAll(containerImageAlbum.values)
        return albumArrayList
    }

    fun getAudioAlbumArtImage(audioAlbumID: Long): String {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), audioAlbumID).toString()
    }
}
