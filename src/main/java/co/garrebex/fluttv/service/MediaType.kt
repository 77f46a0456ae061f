/*
 * Pairs each media kind with its mime type; MP4 video is the only one.
 */
package co.garrebex.fluttv.service

/** Media kinds by mime type. */
enum class MediaType(val type: String) {
    VIDEO("video/mp4")
}
