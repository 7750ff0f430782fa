package com.bravetor.soar.loader.ir;

/**
 * Marks a visitor that prints the IR.
 */
public interface Visitor
{
}
