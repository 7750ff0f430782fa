package com.bravetor.soar.model.selection;

/**
 * The selector table of a selected type, as the resolver makes it.
 */
public class SelectorResult
{
}
