package com.bravetor.soar.model;

import org.eclipse.jdt.annotation.Nullable;
import com.bravetor.soar.model.key.TypeKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A class or interface of the program, with its members.
 */
public class TypeDef
{
  /** The access flags of the class file. */
  private static final int ACC_PUBLIC = 1, ACC_INTERFACE = 0x200, ACC_ABSTRACT = 0x400;

  /** The name of static initializers. */
  private static final byte[] CLINIT = "<clinit>".getBytes(StandardCharsets.UTF_8);

  /** The key. */
  private final TypeKey key;

  /** The access flags. */
  private final int flags;

  /** The superclass, or <code>null</code>. */
  @Nullable
  private final TypeKey superKey;

  /** The direct interfaces. */
  private final TypeKey[] interfaceKeys;

  /** The instance methods, constructors included. */
  private MethodDef[] methods;

  /** The concrete instance methods. */
  private final MethodDef[] implementedMethods;

  /** The virtual methods inherited and not overridden. */
  private final MethodDef[] inheritedMethods;

  /** The static methods. */
  private final MethodDef[] staticMethods;

  /** The instance fields. */
  private final FieldDef[] fields;

  /** The static fields. */
  private final StaticFieldDef[] staticFields;

  /** The bytes of the class file, or <code>null</code>. */
  @Nullable
  private final byte[] bytecode;

  /** Whether the type is kept whatever the selection. */
  private final boolean kept;

  /** Whether the type is described at run time. */
  private final boolean described;

  /** Whether the methods inherited from the interfaces were added. */
  private boolean resolved;

  /**
   * Create a type.
   *
   * @param key the key
   * @param flags the access flags
   * @param superKey the superclass, or <code>null</code>
   * @param interfaceKeys the direct interfaces
   * @param methods the instance methods, constructors included
   * @param inheritedMethods the virtual methods inherited and not overridden
   * @param staticMethods the static methods
   * @param fields the instance fields
   * @param staticFields the static fields
   * @param bytecode the bytes of the class file, or <code>null</code>
   * @param kept whether the type is kept
   * @param described whether the type is described at run time
   */
  public TypeDef(TypeKey key, int flags, @Nullable TypeKey superKey, TypeKey[] interfaceKeys, MethodDef[] methods, MethodDef[] inheritedMethods,
      MethodDef[] staticMethods, FieldDef[] fields, StaticFieldDef[] staticFields, @Nullable byte[] bytecode, boolean kept, boolean described)
  {
    this.key = key;
    // flags must be set before the loop below, since isInterface reads it.
    this.flags = flags;
    this.superKey = superKey;
    this.interfaceKeys = interfaceKeys;
    this.methods = methods;
    this.inheritedMethods = inheritedMethods;
    this.staticMethods = staticMethods;
    this.fields = fields;
    this.staticFields = staticFields;
    this.bytecode = bytecode;
    this.kept = kept;
    this.described = described;
    // Computed once from the methods given here; setMethods does not recompute it, so methods
    // added later never appear in it.
    ArrayList<MethodDef> implemented = new ArrayList<>();
    for (MethodDef method : methods)
    {
      // For an interface nothing is added, so the list stays empty; for a class, abstract methods
      // are left out.
      if (!isInterface() && !method.isAbstract())
        implemented.add(method);
    }
    this.implementedMethods = implemented.toArray(new MethodDef[0]);
  }

  /**
   * @return the key
   */
  public TypeKey getKey()
  {
    return key;
  }

  /**
   * @return the access flags
   */
  public int getModifiers()
  {
    return flags;
  }

  /**
   * @return the superclass, or <code>null</code>
   */
  @Nullable
  public TypeKey getSuperKey()
  {
    return superKey;
  }

  /**
   * @return the direct interfaces
   */
  public TypeKey[] getInterfaceKeys()
  {
    return interfaceKeys;
  }

  /**
   * @return whether the type is public
   */
  public boolean isPublic()
  {
    // Flags 0x601 give a public abstract interface: isPublic, isInterface and isAbstract are all
    // true.
    return (flags & ACC_PUBLIC) != 0;
  }

  /**
   * @return whether the type is a class
   */
  public boolean isClass()
  {
    // Any type without the interface bit counts as a class.
    return !isInterface();
  }

  /**
   * @return whether the type is an interface
   */
  public boolean isInterface()
  {
    return (flags & ACC_INTERFACE) != 0;
  }

  /**
   * @return whether the type is abstract
   */
  public boolean isAbstract()
  {
    return (flags & ACC_ABSTRACT) != 0;
  }

  /**
   * @return whether objects of the type can be created
   */
  public boolean isInstantiated()
  {
    // Follows only the abstract bit; a type with flags 0x401 is not instantiated.
    return !isAbstract();
  }

  /**
   * @return whether the type is kept
   */
  public boolean isKept()
  {
    return kept;
  }

  /**
   * @return whether the type is described at run time
   */
  public boolean isDescribed()
  {
    return described;
  }

  /**
   * @return whether the methods inherited from the interfaces were added
   */
  public boolean isResolved()
  {
    return resolved;
  }

  /**
   * @return the instance methods, constructors included
   */
  public MethodDef[] getMethods()
  {
    return methods;
  }

  /**
   * Replace the instance methods, once the methods inherited from the interfaces are added.
   *
   * @param methods the instance methods
   */
  public void setMethods(MethodDef[] methods)
  {
    // This is the only place where resolved becomes true; it starts false.
    this.methods = methods;
    this.resolved = true;
  }

  /**
   * @return the concrete instance methods; none for an interface
   */
  public MethodDef[] getImplementedMethods()
  {
    return implementedMethods;
  }

  /**
   * @return the virtual methods inherited and not overridden
   */
  public MethodDef[] getInheritedMembers()
  {
    return inheritedMethods;
  }

  /**
   * @return the static methods
   */
  public MethodDef[] getStaticMethods()
  {
    return staticMethods;
  }

  /**
   * @return the instance fields
   */
  public FieldDef[] getFields()
  {
    return fields;
  }

  /**
   * @return the static fields
   */
  public StaticFieldDef[] getStaticFields()
  {
    return staticFields;
  }

  /**
   * @return whether the type has a static initializer
   */
  public boolean hasStaticInit()
  {
    for (MethodDef method : staticMethods)
    {
      // Only the name is compared, byte by byte, with the UTF-8 bytes of "<clinit>"; the
      // descriptor is not checked.
      if (Arrays.equals(method.getKey().getName(), CLINIT))
        return true;
    }
    return false;
  }

  /**
   * @return the bytes of the class file, or <code>null</code>
   */
  @Nullable
  public byte[] getBytecode()
  {
    return bytecode;
  }

  /**
   * Find a method declared by this type.
   *
   * @param name the name
   * @param descriptor the descriptor
   * @return the method, or <code>null</code>
   */
  @Nullable
  public MethodDef findMethod(byte[] name, byte[] descriptor)
  {
    // Instance methods are searched before static ones, and the first match wins; inherited
    // methods are not searched.
    for (MethodDef[] list : new MethodDef[][] { methods, staticMethods })
    {
      for (MethodDef method : list)
      {
        if (Arrays.equals(method.getKey().getName(), name) && Arrays.equals(method.getKey().getDescriptor(), descriptor))
          return method;
      }
    }
    return null;
  }

  /**
   * Find a field declared by this type.
   *
   * @param name the name
   * @param descriptor the descriptor
   * @return the field, or <code>null</code>
   */
  @Nullable
  public FieldDef findField(byte[] name, byte[] descriptor)
  {
    // Instance fields are searched before static ones, and the first match wins.
    for (FieldDef[] list : new FieldDef[][] { fields, staticFields })
    {
      for (FieldDef field : list)
      {
        if (Arrays.equals(field.getKey().getName(), name) && Arrays.equals(field.getKey().getDescriptor(), descriptor))
          return field;
      }
    }
    return null;
  }
}
