// Stand-in for Paper's PluginMeta, not Paper itself: what plugin.yml gives the plug-in.
package io.papermc.paper.plugin.configuration

class PluginMeta(val name: String, val version: String)
