/*
 * The three media kinds; valueOf matches their names case-sensitively, as the media script line
 * relies on.
 */
package com.lorrorix.chromecast.service

enum class MediaType {
    Audio, Photo, Video
}
