/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.ixvono.device.ui.pages.datacenter

class DateGroupBackport
