/*
 * The list of computers this one has joined, as libreaccess keeps it: whether it can be read, and
 * each name as a JoinedComputer managed through its manage link.
 */
package org.zalvotix.libreaccess.window

import org.zalvotix.admin.linkaccess.CommandLinkBackend
import org.zalvotix.admin.linkaccess.JoinedComputer
import org.zalvotix.admin.linkaccess.LinkRun
import org.zalvotix.admin.linkaccess.LinkRunner
import org.zalvotix.admin.linkaccess.LinkedComputersState

/** `whitelist check`: ok when the list of joined computers is readable. */
suspend fun LinkRunner.whitelistState(): LinkRun = run(listOf("whitelist", "check"))

/** `whitelist list`: one joined computer a line, each reached through [ManageRunner]. */
suspend fun LinkRunner.listJoined(): List<JoinedComputer> =
    run(listOf("whitelist", "list")).out.lines().filter { it.isNotBlank() }.map { name ->
        JoinedComputer(
            name,
            LinkedComputersState(
                CommandLinkBackend(name, ManageRunner(name), { System.currentTimeMillis() }, System.getProperty("user.name")),
            ),
        )
    }
