package com.bravetor.soar.util;

/**
 * Marks a class that writes a part of the output.
 */
public interface Writable
{
}
