/*
 * Holds one media item's metadata and turns it into a JSON object with fixed keys, with the
 * capture date formatted as text; toJson just stringifies toJsonObject.
 */
package com.renlalia.local_image_provider

import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONObject

internal class MediaAsset(private val title: String, private val height: Int, 
		private val width: Int, private val id: String, val takenOn: Date, 
    private val fileName: String, private val fileSize: Int, 
		private val mediaType: String) {
    /**
     * S is unpadded milliseconds and Z is an offset such as +0100, so 8 ms prints as ".8+0100" and
     * 123 ms as ".123+0100".
     */
    private val dateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZZZZZ")

	fun toJson(): String {
		return toJsonObject().toString()
	}

	fun toJsonObject(): JSONObject {
		val retObj: JSONObject = JSONObject()
		retObj.put("title", title)
		retObj.put("pixelWidth", width)
		retObj.put("pixelHeight", height)
		retObj.put("id", id)
		retObj.put("creationDate", dateFormatter.format(takenOn))
    retObj.put("fileName",fileName)
    retObj.put("fileSize", fileSize)
    retObj.put("mediaType", mediaType)
		return retObj
	}
}
