package com.bravetor.soar.model;

/**
 * A member of a type: a {@link MethodDef} or a {@link FieldDef}.
 */
public interface MemberDef
{
}
