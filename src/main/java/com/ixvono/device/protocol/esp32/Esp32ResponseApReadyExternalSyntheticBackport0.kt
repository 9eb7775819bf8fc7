/*
 * Declares an empty class with no state, fields or methods.
 */
package com.ixvono.device.protocol.esp32

class Esp32ResponseApReadyExternalSyntheticBackport0 {
}
