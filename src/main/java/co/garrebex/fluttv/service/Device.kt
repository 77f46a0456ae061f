/*
 * Holds one discovered device's identity and connection details as a mutable record, and converts
 * it to and from Community.Device. Importing from Community.Device turns null fields into empty
 * strings, matches the type value to a DeviceType and parses the marshalled text into a
 * JSONObject. toCommunityDevice does the reverse: it writes the JSON back as a string and resets
 * the connection flag.
 */
package co.garrebex.fluttv.service

import co.garrebex.fluttv.plugins.Community
import org.json.JSONObject

class Device {
    var id: String = ""
    var name: String = ""
    var deviceType: DeviceType = DeviceType.NONE
    var address: String = ""
    var port: String = ""
    var manufacturer: String = ""
    var service: String = ""
    var modelNumber: String = ""
    var modelName: String = ""
    /**
     * The device's JSON form. It travels as text in Community.Device, so whatever is stored there
     * must parse back as a JSON object.
     */
    var marshalled: JSONObject = JSONObject()

    /**
     * This overload has no manufacturer or service parameters, so both keep their empty-string
     * defaults.
     */
    constructor(
        id: String,
        name: String,
        deviceType: DeviceType,
        address: String,
        port: String,
        modelNumber: String,
        modelName: String,
        marshalled: JSONObject
    ) {
        this.id = id
        this.name = name
        this.deviceType = deviceType
        this.address = address
        this.port = port
        this.modelNumber = modelNumber
        this.modelName = modelName
        this.marshalled = marshalled
    }

    constructor(
        id: String,
        name: String,
        deviceType: DeviceType,
        address: String,
        port: String,
        manufacturer: String,
        service: String,
        modelNumber: String,
        modelName: String,
        marshalled: JSONObject
    ) {
        this.id = id
        this.name = name
        this.deviceType = deviceType
        this.address = address
        this.port = port
        this.manufacturer = manufacturer
        this.service = service
        this.modelNumber = modelNumber
        this.modelName = modelName
        this.marshalled = marshalled
    }

    constructor(communityDevice: Community.Device) {
        this.id = communityDevice.id ?: ""
        this.name = communityDevice.friendlyName ?: ""
        // If no enum entry has a matching type, the default NONE is kept. An unrecognised type
        // value gives NONE instead of throwing.
        deviceType = DeviceType.values().firstOrNull { it.type == communityDevice.type } ?: deviceType
        this.address = communityDevice.ipAddress ?: ""
        this.manufacturer = communityDevice.manufacturer ?: ""
        this.service = communityDevice.service ?: ""
        this.port = communityDevice.port ?: ""
        this.modelNumber = communityDevice.modelNumber ?: ""
        this.modelName = communityDevice.modelName ?: ""
        // Throws JSONException if the text is not a valid JSON object.
        this.marshalled = JSONObject(communityDevice.marshalled)
    }

    fun toCommunityDevice(): Community.Device {
        val device = Community.Device()
        device.id = id
        device.friendlyName = name
        device.type = deviceType.type
        device.ipAddress = address
        device.port = port
        device.manufacturer = manufacturer
        device.service = service
        device.modelName = modelName
        device.modelNumber = modelNumber
        // Connection state is not carried over, so an exported device always reports as not
        // connected.
        device.isConnected = false
        device.marshalled = marshalled.toString()
        return device
    }

    /**
     * Manufacturer and service are left out of this text.
     */
    override fun toString(): String {
        return "Device(id='$id', name='$name', deviceType=$deviceType, address='$address', port='$port', modelNumber='$modelNumber', modelName='$modelName', marshalled=$marshalled)"
    }
}
