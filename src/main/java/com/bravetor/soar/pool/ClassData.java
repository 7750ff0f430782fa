package com.bravetor.soar.pool;

/**
 * A class file written in the classes section.
 */
public class ClassData
{
}
