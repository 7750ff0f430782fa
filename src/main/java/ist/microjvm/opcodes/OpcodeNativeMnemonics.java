/*
 * Defines negative integer codes for native operations, named after methods of java.lang.Math and
 * ej.bon.ByteArray. Each name spells out the class, the method and a signature suffix. The codes
 * run one by one from -1 down to -18, and LAST_OPCODE_NATIVE repeats that lowest value.
 */
package ist.microjvm.opcodes;

public interface OpcodeNativeMnemonics
{

	// mnemoniques utilisées uniquement pour les instructions "opcode native" de la jvm

	final int ON_java_lang_Math_method_min_I_I_I		= -1;
	final int ON_java_lang_Math_method_max_I_I_I		= -2;
	final int ON_java_lang_Math_method_abs_I_I			= -3;

	/**
	 * ByteArray codes continue straight on from the Math codes, counting down from -4 to -11.
	 */
	final int ON_ej_bon_ByteArray_method_readUnsignedByte_AB_I_I  = -4;
	final int ON_ej_bon_ByteArray_method_readShort_AB_I_S         = -5;
	final int ON_ej_bon_ByteArray_method_readChar_AB_I_C          = -6;
	final int ON_ej_bon_ByteArray_method_readInt_AB_I_I           = -7;
	final int ON_ej_bon_ByteArray_method_readLong_AB_I_J          = -8;
	final int ON_ej_bon_ByteArray_method_writeShort_AB_I_I_V      = -9;
	final int ON_ej_bon_ByteArray_method_writeInt_AB_I_I_V        = -10;
	final int ON_ej_bon_ByteArray_method_writeLong_AB_I_J_V       = -11;

	final int ON_ej_bon_ByteArray_method_readShort_AB_I_I_S       = -12;
	final int ON_ej_bon_ByteArray_method_readChar_AB_I_I_C        = -13;
	final int ON_ej_bon_ByteArray_method_readInt_AB_I_I_I         = -14;
	final int ON_ej_bon_ByteArray_method_readLong_AB_I_I_J        = -15;
	final int ON_ej_bon_ByteArray_method_writeShort_AB_I_I_I_V    = -16;
	final int ON_ej_bon_ByteArray_method_writeInt_AB_I_I_I_V      = -17;
	final int ON_ej_bon_ByteArray_method_writeLong_AB_I_J_I_V     = -18;


	// dernier opcode natif défini ici
	public final int LAST_OPCODE_NATIVE = -18;

}
