// Stand-in for Paper's org.bukkit.event.Event: the base of every event the server fires.
package org.bukkit.event;

public abstract class Event {}
