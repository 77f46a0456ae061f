/*
 * Extension functions on Connect SDK's ConnectableDevice that derive a port, a service class and a
 * DeviceType, decide whether a device should be published, compare devices and build the Device
 * DTO. getPort and getServiceClass walk the services in order and return the first usable value.
 * Equality is based on IP address, derived port and derived type, not on id or name. toDTODevice
 * combines these helpers with the device's own nullable fields.
 */
@file:JvmName("DeviceKt")

package co.garrebex.fluttv.service

import com.connectsdk.device.ConnectableDevice

/**
 * Returns the first service whose description has a port above zero, as text. If no service has
 * one, it returns an empty string.
 */
fun ConnectableDevice.getPort(): String {
    this.services.forEach { service ->
        if (service != null && service.serviceDescription != null && service.serviceDescription.port > 0) {
            return service.serviceDescription.port.toString()
        }
    }
    return ""
}

fun ConnectableDevice.getServiceClass(): String {
    this.services.forEach { service ->
        if (service != null) {
            // getString throws JSONException when the service JSON has no "class" key.
            val serviceClass = service.toJSONObject().getString("class")
            if (serviceClass.isNotEmpty()) {
                return serviceClass
            }
        }
    }
    // Used when no service yields a non-empty class name.
    return "Unknown"
}

/**
 * serviceId must match exactly, including case. Any other value maps to NONE.
 */
fun ConnectableDevice.getDeviceType(): DeviceType {
    return when (this.serviceId) {
        "DIAL" -> {
            DeviceType.DIAL
        }
        "Roku" -> {
            DeviceType.ROKU
        }
        "Chromecast" -> {
            DeviceType.CHROMECAST
        }
        "DLNA" -> {
            DeviceType.DLNA
        }
        "FireTV" -> {
            DeviceType.FIRETV
        }
        else -> {
            DeviceType.NONE
        }
    }
}

/**
 * Roku, Cast and FireTV service classes are always published. DIAL is published only when the
 * manufacturer contains "vizio" or "google", and WebOS only when it contains "lg", compared in
 * lowercase. For example, DIALService with "Google Inc." returns true, while DIALService with no
 * manufacturer returns false.
 */
fun ConnectableDevice.shouldPublishDevice(): Boolean {
    if (getServiceClass().isEmpty()) return false
    if (getServiceClass() != "RokuService" && getServiceClass() != "CastService" && getServiceClass() != "FireTVService") {
        if (getServiceClass() == "DIALService") {
            if (this.manufacturer != null && (this.manufacturer.lowercase().contains("vizio") || this.manufacturer.lowercase().contains("google"))) {
                return true
            }
        }
        if (getServiceClass() == "WebOSTVService") {
            if (this.manufacturer != null && (this.manufacturer.lowercase().contains("lg"))) {
                return true
            }
        }
        return false
    }
    return true
}

fun ConnectableDevice.isValid(): Boolean {
    return this.services != null && this.services.isNotEmpty() && getServiceClass().isNotEmpty()
}

/**
 * Two devices without a positive port both report "" as their port, so that part of the comparison
 * still matches.
 */
fun ConnectableDevice.equalWith(another: Device):Boolean {
    return this.ipAddress == another.address && this.getPort() == another.port && this.getDeviceType() == another.deviceType
}

fun ConnectableDevice.equalWith(another: ConnectableDevice):Boolean {
    return this.ipAddress == another.ipAddress && this.getPort() == another.getPort() && this.getDeviceType() == another.getDeviceType()
}


/**
 * Null name, address, manufacturer and model fields become empty strings. The id is passed through
 * as it is.
 */
fun ConnectableDevice.toDTODevice(): Device {
    val deviceName = this.friendlyName ?: ""
    val dtoDeviceType = this.getDeviceType()
    val deviceIpAddress = this.ipAddress ?: ""
    val dtoPort = this.getPort()
    val dtoServiceClass = this.getServiceClass()
    val deviceManufacturer = this.manufacturer ?: ""
    val deviceId = this.id
    val deviceModelName = this.modelName ?: ""
    val deviceModelNumber = this.modelNumber ?: ""
    val deviceMarshalled = this.toJSONObject()

    return Device(
        deviceId,
        deviceName,
        dtoDeviceType,
        deviceIpAddress,
        dtoPort,
        deviceManufacturer,
        dtoServiceClass,
        deviceModelNumber,
        deviceModelName,
        deviceMarshalled
    )
}
