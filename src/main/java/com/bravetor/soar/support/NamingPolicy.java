package com.bravetor.soar.support;

/**
 * The naming policy of the output entities.
 */
public interface NamingPolicy
{
}
