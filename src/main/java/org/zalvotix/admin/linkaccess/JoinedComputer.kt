/*
 * A computer that this one has joined, reached through its manage link.
 */
package org.zalvotix.admin.linkaccess

/** [state] is a panel's state over that computer's libreaccess. */
class JoinedComputer(val name: String, val state: LinkedComputersState)
