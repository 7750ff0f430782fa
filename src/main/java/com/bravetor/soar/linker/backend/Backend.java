package com.bravetor.soar.linker.backend;

/**
 * The code generator of a linker, over its resolved selectors.
 */
public class Backend
{
}
