/*
 * Defines one exception class per kind of failure, each differing only by its name and carrying an
 * optional message that defaults to null. Nothing else tells them apart, so code that sorts these
 * errors has to do it by class.
 */
package co.garrebex.fluttv.error

// Errors handed to onError and to Dart; Community.wrapError sends the class name as the code.

class ChannelListException(message: String? = null) : Exception(message)

class ChannelOpenException(message: String? = null) : Exception(message)

class CommunicationException(message: String? = null) : Exception(message)

class ConnectFailedException(message: String? = null) : Exception(message)

class DeviceDisconnectedException(message: String? = null) : Exception(message)

class DeviceNotFoundException(message: String? = null) : Exception(message)

class DiscoveryException(message: String? = null) : Exception(message)

class PairViaPinCodeException(message: String? = null) : Exception(message)

class PairingRequiredException(message: String? = null) : Exception(message)

class PlayMediaException(message: String? = null) : Exception(message)
