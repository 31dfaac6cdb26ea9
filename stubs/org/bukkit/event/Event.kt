// Stand-in for the Paper server API, not a server: events and their handlers.
package org.bukkit.event

/** Marks a listener method that the plug-in manager calls with the event type it takes. */
@Target(AnnotationTarget.FUNCTION)
annotation class EventHandler

interface Listener

abstract class Event
