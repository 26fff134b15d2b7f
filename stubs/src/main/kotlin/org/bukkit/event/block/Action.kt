// Stand-in for Paper's Action, not Paper itself: the values the plug-in reads.
package org.bukkit.event.block

enum class Action { RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK }
