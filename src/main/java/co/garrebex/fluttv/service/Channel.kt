/*
 * Holds an app's id, name and icon URL, and copies all three into a new Community.TVApp.
 */
package co.garrebex.fluttv.service

import co.garrebex.fluttv.plugins.Community

/** An app installed on the TV, as listed to Dart. */
class Channel(val id: String, val name: String, val iconURL: String) {
    fun toTVApp(): Community.TVApp = Community.TVApp().apply {
        // Inside apply a bare id would mean the TVApp's own property, so this@Channel names the
        // source.
        id = this@Channel.id
        name = this@Channel.name
        iconURL = this@Channel.iconURL
    }
}
