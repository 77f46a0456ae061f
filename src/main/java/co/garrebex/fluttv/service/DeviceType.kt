/*
 * Lists the TV families, each with the lowercase string it is known by, for converting between the
 * enum and text.
 */
package co.garrebex.fluttv.service

/** The TV families; type is the string Dart sends in DeviceFilter.type and Device.type. */
enum class DeviceType(val type: String) {
    NONE("none"),
    ALL("all"),
    ROKU("roku"),
    CHROMECAST("chromecast"),
    SAMSUNG("samsung"),
    LG("lg"),
    VIZIO("vizio"),
    FIRETV("firetv"),
    DIAL("dial"),
    DLNA("dlna")
}
