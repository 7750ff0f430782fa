package ist.microjvm.opcodes;

/**
 * The microJVM opcodes.
 */
public interface Opcodes
{
}
