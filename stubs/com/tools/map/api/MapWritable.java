/*
 * Stand-in for the map tooling's marker interface com.tools.map.api.MapWritable: a type whose content the map tools
 * can write. It declares nothing.
 */
package com.tools.map.api;

public interface MapWritable
{
}
