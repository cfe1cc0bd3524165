// Stand-in for the RuStore SDK's push client exception.
package ru.rustore.sdk.pushclient.messaging.exception

class RuStorePushClientException(message: String) : Exception(message)
