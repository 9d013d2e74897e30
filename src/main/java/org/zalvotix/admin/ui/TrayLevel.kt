/*
 * How the tray tells the state at a glance: the colour of the dot on the icon and the tooltip.
 */
package org.zalvotix.admin.ui

/** All well, something waits for the user's Yes, or everything failed or is stopped. */
enum class TrayLevel { GOOD, NEEDS, FAILED }
