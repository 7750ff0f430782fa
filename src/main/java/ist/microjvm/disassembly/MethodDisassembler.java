/*
 * Renders a method held in a byte array as text: a header block, one line per instruction, then
 * the exception table. disassemble calls printHeader, then calls disassembleInstruction repeatedly
 * from the first opcode up to the method's end, each call returning the offset where the next
 * instruction starts, and finally calls printExceptionTable. disassembleInstruction gives the
 * format table's printSpecial the first chance at an opcode, otherwise decodes its operands case
 * by case, then checks the bytes consumed against the table's length for that opcode. Branch
 * targets are computed from the instruction start, the instruction length and an unsigned
 * displacement that is negated for backward opcodes. The class keeps no fields; all text goes into
 * the one TextBuilder passed down every call.
 */
package ist.microjvm.disassembly;

import SOAR2R.core.data.ByteArray;
import SOAR2R.core.data.Text;
import SOAR2R.core.data.TextBuilder;
import SOAR2R.core.data.text.TextFactory;
import com.tools.map.api.MapWritable;
import com.is2t.vm.disasm.support.InstructionPrinter;

import ist.microjvm.method.ExceptionTable;
import ist.microjvm.method.FrameHeaders;
import ist.microjvm.method.MethodHeaders;
import ist.microjvm.OpcodeTable;
import ist.microjvm.opcodes.OpcodeFormat;
import ist.microjvm.opcodes.OpcodeNames;
import ist.microjvm.opcodes.Opcodes;

/**
 *  Human-readable representation of the contents of a method.
 */

public  class MethodDisassembler implements Opcodes, MapWritable {    
/** Disassembles the method starting on methodHeaderSize.
  * @param methodHeaderSize the offset of the method header in code
  * @param code a reference on a byte array containing the prologue and code
  * @param codeLength the size of the method, header included.
  * @return a string readable by a human*/
  
  public Text disassemble(int methodHeaderSize,ByteArray code,int codeLength)  {
    // One builder collects the header, every instruction line and the exception table, and is
    // turned into Text only once, at the end.
    TextBuilder popo =  new TextBuilder();
    printHeader(methodHeaderSize, popo,code);
    // Opcodes follow the method header, which is 9 bytes in compact form and 14 otherwise; e.g. a
    // compact header at 100 puts the first opcode at 109.
    int opcodesOffset = methodHeaderSize + (MethodHeaders.isCompact(code,methodHeaderSize) ? 9 : 14); //< Start of code.
    int offset = opcodesOffset;
    
    // codeLength counts from the header, so the loop stops at header offset plus codeLength rather
    // than at the first opcode plus codeLength.
    int maxOffset = methodHeaderSize + codeLength;  //< After code.
    while (offset < maxOffset)
      {
      // Each call returns the offset just past the instruction it printed, so progress through the
      // method depends entirely on the returned value.
      offset =  disassembleInstruction(popo,offset,opcodesOffset,methodHeaderSize, true,code);
        popo.appendChar('\n');
      }
    
        // The exception table is printed after all instructions even though its entries sit in
        // memory before the header.
        printExceptionTable(methodHeaderSize,popo,code);
        
        popo.appendChar('\n');
        return popo.toText();

  }   

 /**
  * Prints the method's header fields. Compact headers take their values from the packed int built
  * by FrameHeaders, and full headers read them from the bytes through MethodHeaders.
  */
 public  void printHeader(int headerOffset,TextBuilder out,ByteArray code) {
        
    // The packed int is built for both header forms, because isCompact and returnsAReference are
    // always read from it.
    int header = FrameHeaders.encode(new FrameHeaders(code,headerOffset));
    
    boolean isCompact       = FrameHeaders.isCompact(header);
    boolean returnsAReference    = FrameHeaders.returnsAReference   (header);
    
    int argsRefSize;
    int maxLocalsBaseType;
    int maxLocalsRef;
    int maxStackBaseType;
    int maxStackRef;
    int nbExceptions;
    
    out.appendText(TextFactory.create("Header:\n"));
    // The header's own address is printed with the same zero padding as instruction addresses.
    printAddress(out,headerOffset); out.appendText(TextFactory.create("\n"));
    if (isCompact)
      {
    argsRefSize           = FrameHeaders.argsRefSize          (header);
    maxLocalsBaseType     = FrameHeaders.maxLocalsBaseType    (header);
    maxLocalsRef          = FrameHeaders.maxLocalsRef         (header);
    maxStackBaseType      = FrameHeaders.maxStackBaseType     (header);
    maxStackRef           = FrameHeaders.maxStackRef          (header);
    nbExceptions          = FrameHeaders.exceptionsNumber     (header);
      }
    else
      {
        // In the non-compact branch the values come from MethodHeaders reading the bytes, not from
        // the packed int built above.
        argsRefSize         = MethodHeaders.argsRefSize   (code,headerOffset);
        maxLocalsBaseType   = MethodHeaders.maxLocalsBaseType   (code,headerOffset);
        maxLocalsRef        = MethodHeaders.maxLocalsRef        (code,headerOffset);
        maxStackBaseType    = MethodHeaders.maxStackBaseType    (code,headerOffset);
        maxStackRef         = MethodHeaders.maxStackRef         (code,headerOffset);
        nbExceptions        = MethodHeaders.exceptionsNumber(code,headerOffset);
      }
    
    // The class index is read through MethodHeaders for both header forms.
    int theclass			= MethodHeaders.classIndex(code,headerOffset);
    
    out.appendText(TextFactory.create("\tclass "))					.appendInt(theclass)		.appendChar('\n');    
    out.appendText(TextFactory.create("\targsRefSize "))					.appendInt(argsRefSize)		.appendChar('\n');    
    out.appendText(TextFactory.create("\tmaxLocalsBaseType "))				.appendInt(maxLocalsBaseType).appendChar('\n');   
    out.appendText(TextFactory.create("\tmaxLocalsRef "))					.appendInt(maxLocalsRef)	.appendChar('\n');    
    out.appendText(TextFactory.create("\tmaxStackBaseType "))				.appendInt(maxStackBaseType).appendChar('\n');    
    out.appendText(TextFactory.create("\tmaxStackRef "))					.appendInt(maxStackRef)		.appendChar('\n');    
    out.appendText(TextFactory.create("\texceptionsNumber "))				.appendInt(nbExceptions)	.appendChar('\n');    
    out.appendText(TextFactory.create("\tisCompact "))					.appendBoolean(isCompact)		.appendChar('\n');    
    out.appendText(TextFactory.create("\treturnsAReference "))				.appendBoolean(returnsAReference).appendChar('\n');    
    
  }


  /**
   * Prints one line per exception entry, as catch type, then the start and end range in brackets,
   * then the handler address after an arrow. Nothing is printed when the count is zero.
   */
  public  void printExceptionTable(int methodHeaderSize,TextBuilder out,ByteArray code) {

    // The exception count comes from the packed header in compact form and from the full header
    // otherwise, matching printHeader.
    int nbExceptions            = MethodHeaders.isCompact(code, methodHeaderSize) ?
                                             FrameHeaders.exceptionsNumber (FrameHeaders.encode(new FrameHeaders(code,methodHeaderSize))) :
                                             MethodHeaders.exceptionsNumber       (code, methodHeaderSize);
    
    // Every entry is 16 bytes. The same total is added to each stored pc, so the printed pcs are
    // shifted by the size of the table.
    int nbBytesOfExceptionTable = nbExceptions * 16;
    
    if (nbExceptions > 0)
      {
        out.appendText(TextFactory.create("Exception Table:\n"));
        // Entries of 16 bytes each, stored just before the method header.
        for (int ii = methodHeaderSize - nbExceptions * 16; ii < methodHeaderSize; ii = ii + 16)
      {
        // Example: two entries before a header at 100 start at 68 and 84, and the loop stops when
        // it reaches 100.
        printAddress(out,ii);
        
        out.appendInt( ExceptionTable.entry(code, ii).catchType()).appendText(TextFactory.create(" ["))
        .appendInt( ExceptionTable.startPc(code,ii,methodHeaderSize)   + nbBytesOfExceptionTable).appendChar(':')
        .appendInt( ExceptionTable.endPc(code,ii,methodHeaderSize)     + nbBytesOfExceptionTable)
        .appendText(TextFactory.create("] -> ")).appendInt(ExceptionTable.handlerPc  (code,ii,methodHeaderSize)   + nbBytesOfExceptionTable)
        .appendChar('\n');
      }
      }
    
  }
  

  /**
   * Prints one instruction at offset and returns the offset of the next one. opcodesOffset and
   * internalAccess are not read in this body.
   */
  public  int  disassembleInstruction(TextBuilder popo,
                                      int offset, //< offset dans le tableau de bytecode
                                      int opcodesOffset,  //< debut du tableau des bytecodes
                                      int methodHeaderSize,
                                      boolean internalAccess,ByteArray code)
  {
     // The shared format table supplies printSpecial and every opcode's length, which is used for
     // skipping operands and for the final size check.
     OpcodeFormat f = OpcodeTable.OpcodeFormats.FORMAT;

    // Masking with 0xFF gives the opcode as an unsigned 0 to 255 value for the name lookup and the
    // switch.
    int opcode = code.getByte(offset) & 0xFF; 
    Text name = OpcodeNames.nameOf(opcode);
    // The instruction start is kept so that branch targets and the expected next offset can be
    // derived from it after operands have been consumed.
    int initialOffset = offset;
      
      
      printAddress(popo,offset);  
      popo.appendText(name);
      popo.appendChar('(').appendInt(opcode).appendText(TextFactory.create(")"));  
    
    // If printSpecial returns a different offset, it has handled the instruction. Generic decoding
    // and the length check are then skipped, and its offset is returned as is.
    if ((offset = f.printSpecial(popo, offset, opcode, code)) == initialOffset)  {
        
    
    // From here on offset points at the first operand byte, which is why branch cases pass offset
    // - 1 as the instruction start.
    offset++; //< Increment for opcode.

    switch (opcode) 
      {
    case 1:
    case 4:
      {
      // Two registers packed in one byte: high nibble <- low nibble.
      int popFrom    = code.getByte(offset++);
      // The high nibble is the destination and the low nibble the source. Shifting left 28 then
      // right 28 sign-extends the low four bits; e.g. 0x25 prints "2 <- 5" and 0x2F prints "2 <-
      // -1".
      popo.appendText(TextFactory.create(" ")).appendInt(popFrom >> 4).appendText(TextFactory.create(" <- ")).appendInt(popFrom << 28 >> 28);
        break;     
      }
    case 2:
    case 3:
    case 5:
    case 6:
    case 11:
    case 23:
    case 24:
    case 25:
    case 26:
    case 27:
    case 28:
    case 29:
    case 30:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
    case 36:
    case 159:
      {
      // Two operand bytes: the destination comes first, then the source.
      popo.appendText(TextFactory.create(" ")).appendByte(code.getByte(offset++)).appendText(TextFactory.create(" <- ")).appendByte(code.getByte(offset++));
      break;
      }
    case 7: {
      // A destination byte followed by a 16-bit operand, three operand bytes in all.
      popo.appendText(TextFactory.create(" ")).appendByte(code.getByte(offset++)).appendText(TextFactory.create(" <- ")).appendByte(code.getShort(offset));
      offset+=2;
      break;
      }
     case 8: {
      // Here the 16-bit operand comes first and the destination byte is at offset+2, the reverse
      // of opcode 7.
      popo.appendText(TextFactory.create(" ")).appendByte(code.getByte(offset+2)).appendText(TextFactory.create(" <- ")).appendByte(code.getShort(offset));
      offset+=3;
      break;
      }
   case 9: {
      // The 32-bit constant is built from two 16-bit halves, low half first; e.g. halves 0x5678
      // then 0x1234 give 0x12345678. Subtracting 1 from the table length accounts for the opcode
      // byte already consumed.
      popo.appendChar(' ').appendByte(code.getByte(offset)).appendText(TextFactory.create(" <- ")).appendInt(code.getChar(offset+1) | code.getChar(offset+3) << 16);
      offset += f.length(opcode) - 1;
      break;
      }
   case 10:
      {
      // Same constant layout as opcode 9, but the constant comes first and the destination byte
      // follows it at offset+4.
      popo.appendChar(' ').appendByte(code.getByte(offset+4)).appendText(TextFactory.create(" <- ")).appendInt(code.getChar(offset) | code.getChar(offset+2) << 16);
      offset += f.length(opcode) - 1;
      break;
      }
      
    case 12:  
      {
      // The halves are read into longs so the shifts by 16 and 32 below do not overflow int; the
      // result has the low 32 bits first, then the high 32 bits.
      long ww1 = code.getChar(offset+1);
      long ww2 = code.getChar(offset+3);
      long ww3 = code.getChar(offset+5);
      long ww4 = code.getChar(offset+7);
      popo.appendChar(' ').appendByte(code.getByte(offset)).appendText(TextFactory.create(" <- ")).appendLong(ww1 | ww2 << 16 | (ww3 | ww4 << 16) << 32);
      offset += f.length(opcode) - 1;
      break;
      }
      
    case 13:
      {
      // Same 64-bit layout as opcode 12, with the destination byte after the eight constant bytes.
      long ww1 = code.getChar(offset);
      long ww2 = code.getChar(offset+2);
      long ww3 = code.getChar(offset+4);
      long ww4 = code.getChar(offset+6);
      popo.appendChar(' ').appendByte    (code.getByte(offset+8)).appendText(TextFactory.create(" <- ")).appendLong(ww1 | ww2 << 16 | (ww3 | ww4 << 16) << 32);
      offset += f.length(opcode) - 1;
      break;
      }
      
    case 14:
      {
      // Decoded like opcode 9; only the printed suffix differs.
      popo.appendChar(' ').appendByte(code.getByte(offset)).appendText(TextFactory.create(" <- ")).appendInt(code.getChar(offset+1) | code.getChar(offset+3) << 16);
      popo.appendText(TextFactory.create(" + type symbol"));
      offset += f.length(opcode) - 1;
      break;
      }
      
    case 15:
      {
      // Decoded like opcode 10, with the same suffix as opcode 14.
      popo.appendChar(' ').appendByte(code.getByte(offset+4)).appendText(TextFactory.create(" <- ")).appendInt(code.getChar(offset)  | code.getChar(offset+2) << 16);
      popo.appendText(TextFactory.create(" + type symbol"));
      offset += f.length(opcode) - 1;
      break;
      }
      
    case 16:
      {
      popo.appendText(TextFactory.create(" ")).appendByte(code.getByte(offset++)).appendText(TextFactory.create(" <- null"));
      break;
      }
      
  
    case 19:
    case 20:
      { 
      popo.appendText(TextFactory.create(" ")).appendByte(code.getByte(offset++));
      break;
      }
      
   case 37: 
      {
      // The byte printed in parentheses is the first operand; the table after it starts on a
      // 4-byte boundary.
      popo.appendText(TextFactory.create("(*")).appendByte(code.getByte(offset++)).appendChar(')');
   
      // Rounds up to a multiple of 4: offset 13 becomes 16, and 16 stays 16.
      offset = (offset+3) & ~3; //< Aligned Fetch32.
      popo.appendText(TextFactory.create(" nbEntries:")).appendInt(code.getChar(offset));
      // Skips 4 bytes plus 6 per entry; e.g. 3 entries skip 22 bytes.
      offset += 4 + code.getChar(offset)*6;
      // The size varies with the table, so the result is returned directly and the fixed-length
      // check at the end is not applied.
      return offset;
      }
      
   case 38:
     {
       popo.appendText(TextFactory.create("(*")).appendByte(code.getByte(offset++)).appendChar(')');
       offset = (offset+3) & ~3; //< Aligned Fetch32.
       
       popo.appendText(TextFactory.create(" low:")).appendInt(code.getInt(offset)).
       appendText(TextFactory.create(" high:"))     .appendInt(code.getInt(offset+4));
       int low         = code.getInt(offset); offset += 4;
       // Moves past the high value and two further bytes, then past 2 bytes per entry from low to
       // high inclusive; e.g. low 0 and high 4 give 10 bytes.
       int high        = code.getInt(offset); offset += 6;
       offset          += (high - low + 1) * 2;
       return offset;
     }
     
      
    case 39:
      // A one-byte displacement follows the opcode directly; the instruction start is one byte
      // back.
      printByteTarget(popo, opcode, offset - 1, code, offset);   
      offset++;
      break;
    case 40:
      // Like opcode 39, but with a 16-bit displacement.
      printShortTarget(popo, opcode, offset - 1, code, offset);
      offset += 2;
      break;
    case 41:
    case 42:
    case 43:
    case 44:
    case 45:
    case 46:
    case 59:
    case 60:
    case 224:
    case 225:
    case 226:
    case 227:
    case 228:
    case 229:
    case 238:
    case 239:
      {
      // A register byte first, then a one-byte displacement at offset+1.
      popo.appendChar(' ').appendByte(code.getByte(offset));
      printByteTarget(popo, opcode, offset - 1, code, offset + 1);
      offset += f.length(opcode) - 1;
      break;
      }
      
    case 47:
    case 48:
    case 49:
    case 50:
      {
      // Two register bytes are compared, then a one-byte displacement follows at offset+2.
      popo.appendChar(' ').appendByte(code.getByte(offset)).appendText(TextFactory.create(" <=> ")).appendByte (code.getByte(offset+1));
      printByteTarget(popo, opcode, offset - 1, code, offset + 2);
      offset += f.length(opcode) - 1;
      break;
      }
      
    case 51:
    case 53:
    case 55:
    case 57:
    case 160:
    case 162:
    case 230:
    case 231:
    case 232:
    case 234:
    case 236:
    case 237:
      {
      // Same two registers as opcodes 47 to 50, but the displacement is 16 bits wide.
      popo.appendChar(' ').appendByte(code.getByte(offset)).appendText(TextFactory.create(" <=> ")).appendByte(code.getByte(offset+1));
      printShortTarget(popo, opcode, offset - 1, code, offset + 2);
      offset += f.length(opcode) - 1;
      break;
      }

    case 52:
    case 54:
    case 56:
    case 58:
    case 161:
    case 163:
      {
      int val = code.getByte(offset);
      // Both registers are packed into one byte, high nibble first, and the low nibble is
      // sign-extended as in opcodes 1 and 4.
      popo.appendChar(' ').appendInt(val>>4).appendText(TextFactory.create(" <=> ")).appendInt(val<<28>>28);
      printByteTarget(popo, opcode, offset - 1, code, offset + 1);
      offset += f.length(opcode) - 1;
      break;
      }

    case 61:
    case 62:
      printByteTarget(popo, opcode, offset - 1, code, offset);
      offset++;
      break;
        
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
      case 81:
      case 82:
      case 83:
      case 84:
      case 85:
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
      case 93:
      case 94:
      case 99:
      case 100:
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
      case 110:
      case 111:
      case 112:
      case 113:
      {
       // Three operand bytes: the destination is the third byte and the two sources are the first
       // and second.
       popo.appendChar(' ').appendByte(code.getByte(offset+2)).appendText(TextFactory.create(" <- ")).appendByte(code.getByte(offset)).appendText(TextFactory.create("<=>"))
       .appendByte(code.getByte(offset+1));
      
      offset += 3;
      break;
      }

      case 69:
      {
      // The index and increment are printed as signed values.
      int index = code.getByte(offset++);
      int increment = code.getByte(offset++);
      popo.appendText(TextFactory.create(" ")).appendInt(index).appendText(TextFactory.create(" += ")).appendInt(increment);
      break;
      }

      case 70:
      {
      popo.appendText(TextFactory.create(" ")).appendByte(code.getByte(offset++)).appendText(TextFactory.create("++"));
      break;
      }

      case 71:
      {
      popo.appendText(TextFactory.create(" ")).appendByte(code.getByte(offset++)).appendText(TextFactory.create("--"));
      break;
      }

      case 95:
      case 96:
      {
      // Opcodes 95 to 98 share this decoding: destination, then the source shown negated.
      popo.appendText(TextFactory.create(" ")).appendByte(code.getByte(offset++)).appendText(TextFactory.create(" <- -")).appendByte(code.getByte(offset++));
      break;
      }

      case 97:
      {
      popo.appendText(TextFactory.create(" ")).appendByte(code.getByte(offset++)).appendText(TextFactory.create(" <- -")).appendByte(code.getByte(offset++));
      break;
      }

      case 98:
      {
      popo.appendText(TextFactory.create(" ")).appendByte(code.getByte(offset++)).appendText(TextFactory.create(" <- -")).appendByte(code.getByte(offset++));
      break;
      }

      case 114:
      {
      popo.appendChar(' ').appendByte(code.getByte(offset));
      offset++;
      break;
      }

    case 115:
    case 116:
    case 117:
    case 118:
    case 119:
    case 197:
        {
        // Masking with 0xff prints the local number as 0 to 255 rather than as a negative value.
        int encoded = code.getByte(offset-1+2); //< Local var number encoded in following opcode.
        int local = 0xff & encoded;
        popo.appendChar(' ').appendByte(code.getByte(offset)).appendText(TextFactory.create(" <- *")).appendInt(local);
        offset += f.length(opcode) - 1;
        break; 
        }

    case 120:
    case 121:
    case 122:
    case 123:
    case 124:
    case 198:
      {
      // The source index is an unsigned 16-bit value at offset+1, following the destination byte.
      popo.appendChar(' ').appendByte(code.getByte(offset)).appendText(TextFactory.create(" <- *")).appendInt(code.getChar(offset+1));
      offset += f.length(opcode) - 1;
      break; 
      }

      case 125:
      case 126:
      case 127:
      case 128:
      case 190:
      {
        int opcodeOffset = offset - 1;
        // The target register is the unsigned byte at offset+1, and the source is the byte just
        // after the opcode.
        int reg =  0xff & code.getByte(offset+1);
        popo.appendText(TextFactory.create(" *")).appendInt(reg).appendText(TextFactory.create(" <- *")).appendByte(code.getByte(opcodeOffset + 1));
        offset += f.length(opcode) - 1;
        break; 
      }
     
     case 129:
     case 130:
     case 131:
     case 132:
     case 191:
       {
       // The destination is an unsigned 16-bit index at offset+1, and the source register is the
       // byte at offset.
       popo.appendText(TextFactory.create(" *")).appendInt(code.getChar(offset+1)).appendText(TextFactory.create(" <- *")).appendByte(code.getByte(offset));
       offset += f.length(opcode) - 1;
       break; 
       }

      case 133:
      case 135:
        {
          
          popo.appendChar(' ');
          // A destination byte, then a 32-bit type value at offset+1, for 5 operand bytes.
          popo.appendByte(code.getByte(offset)).appendText(TextFactory.create(" <- new(")).appendInt(code.getChar(offset+1) | code.getChar(offset+3) << 16).appendText(TextFactory.create(")"));    
        
          offset+=5;
          break; 
        }
        
      case 134:
        {
        // No destination byte here; -1 is printed in its place and only the 4-byte type value
        // follows.
        popo.appendText(TextFactory.create("-1 "));
        popo.appendText(TextFactory.create("<- new("))
        .appendInt(code.getChar(offset)      |     code.getChar (offset+2) << 16).appendText(TextFactory.create(")"));
        offset+=4;
        break; 
        }
        
      case 136:
      case 137:
      case 138:
      case 139:
          
      { popo.appendChar(' ');
        // The destination is at offset, the length register at offset+1 and the 32-bit type at
        // offset+2.
        popo.appendByte    (code.getByte(offset)).appendText    (TextFactory.create(" <- new ")).appendInt(code.getChar(offset+2) | code.getChar(offset+4) << 16)
        .appendText(TextFactory.create("[*")).appendByte   (code.getByte(offset+1)).appendText(TextFactory.create("]"));
        offset+=6;
        break;  
      }
          
      case 140:
        {
          
        popo.appendChar(' ');
        // The dimension count is at offset+2 and the stack byte at offset+1. The 32-bit type
        // starts at offset+3, for 7 operand bytes.
        popo.appendByte    (code.getByte(offset)).appendText(TextFactory.create(" <- newmultiarray ")).appendByte(code.getByte(offset+2)).
        appendText(TextFactory.create(" dim, stack:")).appendByte(code.getByte(offset+1))
        .appendText(TextFactory.create(" type:")).     appendInt(code.getChar(offset+3) | code.getChar(offset+5) << 16);
        offset+=7;
        break; 
        }
        
      case 141:
        {
        
        // A 32-bit address, then two single bytes, for 6 operand bytes.
        popo.appendText(TextFactory.create(" addr=")).appendInt(code.getInt(offset)); offset+=4;
        popo.appendText(TextFactory.create(" BT=")).appendByte(code.getByte(offset++)).appendText(TextFactory.create(" REF=")).appendByte(code.getByte(offset++));
        break; 
        }
        
      case 144:   
        {  
          popo.appendChar(' ').appendByte(code.getByte(offset++));
        break;   
        }
      
     
      case 146: 
        {
          // The 32-bit value comes after the register byte, but it is printed before it.
          popo.appendText(TextFactory.create(" (")).appendInt(code.getChar(offset+1) | code.getChar(offset+3) << 16).appendText(TextFactory.create(")*")).appendByte(code.getByte(offset)); 
        
         offset+=5;
        break; 
        }

      case 147: 
        {
          // The destination is at offset, the register at offset+1 and the 32-bit value at
          // offset+2.
          popo.appendText(TextFactory.create(" *")).appendByte(code.getByte(offset)).appendText(TextFactory.create(" <- (")).appendInt(code.getChar(offset+2) | code.getChar(offset+4) << 16).appendText(TextFactory.create(")*")).appendByte(code.getByte(offset+1)); 
          offset+=6;
        break; 
        }

      case 148: 
      case 149: 
      case 150: 
      case 151:
      case 153:
      case 203:
        {
        // Three bytes: destination, array register, index register.
        popo.appendText(TextFactory.create(" *")).appendByte(code.getByte(offset++)).appendText(TextFactory.create(" <- *")).appendByte(code.getByte(offset++));
        
           popo.appendText(TextFactory.create("[*")).appendByte(code.getByte(offset++)).appendChar(']');
        
            break; 
        }   

        case 152:
        case 202:
        {
          int val = code.getByte(offset);
          // Nibble-packed destination and index; the array position is printed as a fixed -1.
          popo.appendText(TextFactory.create(" *")).appendInt(val>>4).appendText(TextFactory.create(" <- *-1[*")).appendInt(val<<28>>28).appendChar(']');
          offset += f.length(opcode) - 1;
          break; 
        }   
        
      case 154: 
      case 155:   
      case 156:
      case 158:
      case 196:
      {
        // Array store: the array is the first byte, the index the second and the stored value the
        // third.
        popo.appendText(TextFactory.create(" *")).appendByte(code.getByte(offset++)).appendText(TextFactory.create("[*")).appendByte(code.getByte(offset++)).appendText(TextFactory.create("] <- *")).appendByte(code.getByte(offset++));
        break; 
      }
      case 157: 
        {
          int val = code.getByte(offset);
          // Like 152 and 202 but as a store: the high nibble is the index and the low nibble the
          // value.
          popo.appendText(TextFactory.create(" *-1[*")).appendInt(val>>4).appendText(TextFactory.create("] <- *")).appendInt(val<<28>>28);
          offset += f.length(opcode) - 1;
          break;
        }
      case 164:
      case 165:
      case 166:  
      case 167:
      case 168:   
      case 201:
      {
        int val = code.getByte(offset);
        // The high nibble is the destination and the sign-extended low nibble is printed as a
        // field of this.
        popo.appendText(TextFactory.create(" ")).appendInt(val>>4).appendText(TextFactory.create(" <- this.")).appendInt(val<<28>>28);
        offset += f.length(opcode) - 1;
        break; 
      }
      
      case 169:
      case 170:
      case 171:
      case 172:
      case 174:
      case 199:
      {
      // Three bytes: destination, object register, field.
      popo.appendChar(' ').appendByte(code.getByte(offset++)).appendText(TextFactory.create(" <- *")).appendByte(code.getByte(offset++)).appendText(TextFactory.create(".")).appendByte(code.getByte(offset++));
        break; 
      }

      case 173:
      {
        int val = code.getByte(offset);
        popo.appendText(TextFactory.create(" ")).appendInt(val>>4).appendText(TextFactory.create(" <- *")).appendInt(val<<28>>28)
        .appendText(TextFactory.create(".")).appendChar('4');
        offset += f.length(opcode) - 1;
        break; 
      }
      
      case 175:
      case 176:
      case 177:
      case 178:
      {
         int val = code.getByte(offset);
        // Unlike the other nibble cases, the low nibble here is the field (unsigned, via 0xF) and
        // the high nibble is the source register.
        popo.appendText(TextFactory.create(" this.")).appendInt(val&0xF).appendText(TextFactory.create(" <- *")).appendInt(val >>4);
        
        offset += f.length(opcode) - 1;
      break; 
      }
        
      case 179:
      case 180:
      case 181:
      case 182: 
      case 193:
        {
          // Three bytes: the stored value first, then the object register and the field.
          popo.appendText(TextFactory.create(" *")).appendByte(code.getByte(offset + 1)).appendText(TextFactory.create(".")).appendByte(code.getByte(offset+2)).appendText(TextFactory.create(" <- *")).appendByte(code.getByte(offset));
          offset += 3;    
          break; 
        }

      case 183:
      case 184:
        {
          popo.appendChar(' ').appendByte(code.getByte(offset++));
          break;
        }

      case 188:
      case 220:
        {
          popo.appendChar(' ').appendByte(code.getByte(offset++));
          break;
        }

      case 189:
        {
          // Two independent bytes, printed separated by a space.
          popo.appendChar(' ').appendByte(code.getByte(offset++)).appendChar(' ').appendByte(code.getByte(offset++));
          break;
        }
      
      case 192: 
        {
          int val = code.getByte(offset);
          // Same nibble order as opcodes 175 to 178, with a minus sign before the field number.
          popo.appendText(TextFactory.create(" this.-")).appendInt(val&0xF).appendText(TextFactory.create(" <- *")).appendInt(val >>4);
        
        offset += f.length(opcode) - 1;
        break; 
        }
        
        case 194: 
        case 245:
        case 246:
        case 247:
        case 248:
        {
         // Four bytes: the stored value, then the object register and two field bytes.
         popo.appendText(TextFactory.create(" *")).appendByte(code.getByte(offset + 1)).appendText(TextFactory.create(".")).appendByte(code.getByte(offset+2)).appendText(TextFactory.create(",")).appendByte(code.getByte(offset+3)).appendText(TextFactory.create(" <- *")).appendByte(code.getByte(offset));
         
         offset += 4;    
         break; 
        }

      case 195:
        {
          int val = code.getByte(offset);
          // Same layout as opcode 157, with the array position printed as -2.
          popo.appendText(TextFactory.create(" *-2[*")).appendInt(val>>4).appendText(TextFactory.create("] <- *")).appendInt(val<<28>>28);
          offset += f.length(opcode) - 1;
          break;
        }

      case 200:
      case 240:
      case 241:
      case 242:
      case 243:
      case 244:
      {
      // Four bytes: destination, object register and two field bytes.
      popo.appendChar(' ').appendByte(code.getByte(offset++)).appendText(TextFactory.create(" <- *")).appendByte(code.getByte(offset++)).appendText(TextFactory.create("."))
      .appendByte(code.getByte(offset++)).appendText(TextFactory.create(",")).appendByte(code.getByte(offset++));
        break; 
      }

      case 204:
        // 16-bit displacement, applied backward by computeTarget.
        printShortTarget(popo, opcode, offset - 1, code, offset);
        offset += 2;
        break;

      case 205:
        // One-byte displacement, applied backward by computeTarget.
        printByteTarget(popo, opcode, offset - 1, code, offset);
        offset++;
        break;

      case 207:
        {
        // Only a 32-bit value, with the low half first.
        popo.appendChar(' ').appendInt(code.getChar(offset) | code.getChar(offset+2) << 16);
        offset += 4;
        break;
        }

      case 208:
        {
        popo.appendChar(' ').appendInt(code.getChar(offset) | code.getChar(offset+2) << 16);
        popo.appendChar(' ').appendByte(code.getByte(offset+4));
        offset += 5;
        break;
        }

      case 209:
        {
        popo.appendChar(' ').appendInt(code.getChar(offset) | code.getChar(offset+2) << 16);
        popo.appendChar(' ').appendByte(code.getByte(offset+4));
        popo.appendChar(' ').appendByte(code.getByte(offset+5));
        // printRemainder starts at the first operand byte, not after the six bytes printed here.
        // Its result is returned directly, skipping the length check.
        return InstructionPrinter.printRemainder(offset, popo, code);
        }

      case 210:
      case 212:
        {
        popo.appendChar(' ').appendByte(code.getByte(offset)).appendChar(' ').appendByte(code.getByte(offset+1)).appendChar(' ').appendInt(code.getChar(offset+2));
        offset += 4;
        break;
        }

      case 211:
      case 218:
        {
        // The byte is printed unsigned, from 0 to 255.
        popo.appendChar(' ').appendInt(code.getByte(offset++) & 0xff);
        break;
        }

      case 213:
      case 215:
        {
        // Two bytes, then a 32-bit value built from 16-bit halves, for 6 operand bytes.
        popo.appendChar(' ').appendByte(code.getByte(offset)).appendChar(' ').appendByte(code.getByte(offset+1)).appendChar(' ').appendInt(code.getChar(offset+2) | code.getChar(offset+4) << 16);
        offset += 6;
        break;
        }

      case 214:
      case 216:
      case 219:
        {
        popo.appendChar(' ').appendInt(code.getChar(offset) | code.getChar(offset+2) << 16);
        offset += 4;
        break;
        }

      case 217:
        {
        // The two 16-bit operands are appended with appendByte, like the two single bytes before
        // them.
        popo.appendChar(' ').appendByte(code.getByte(offset)).appendChar(' ').appendByte(code.getByte(offset+1)).appendChar(' ').appendByte(code.getShort(offset+2)).appendChar(' ').appendByte(code.getShort(offset+4));
        offset += 6;
        break;
        }

      case 233:
      case 235:
        {
        int val = code.getByte(offset);
        // Nibble-packed register pair plus a one-byte displacement, applied backward by
        // computeTarget.
        popo.appendChar(' ').appendInt(val>>4).appendText(TextFactory.create(" <=> ")).appendInt(val<<28>>28);
        printByteTarget(popo, opcode, offset - 1, code, offset + 1);
        offset += f.length(opcode) - 1;
        break;
        }

      // Opcodes 250 and 251 print nothing; they only consume one or two operand bytes.
      case 250:
        offset++;
        break;

      case 251:
        offset += 2;
        break;
        
      default:  
      ;  //< Ignore other instruction: no change in offset.
      }
      
      
      
      // The table length is the reference size: the next instruction starts there whatever the
      // case above consumed.
      int nextOffset = initialOffset + f.length(opcode);   
 
    // A mismatch marks the line with "**error**"; an opcode that falls to the default case is
    // marked this way unless its length is 1.
    if (offset != nextOffset) 
      { 
        popo.appendText(TextFactory.create("**error**")); 
      } 
      
      // Resynchronizes to the table length, so a wrong case costs only its own line and the
      // following instructions still decode from the right offset.
      offset = nextOffset; 
      
    }
    
    return offset;
  }
    
    /**
     * The displacement is taken unsigned (0 to 255). The raw value is printed, then the absolute
     * target in brackets.
     */
    private    void printByteTarget(TextBuilder popo, int opcode, int instructionOffset, 
                                    ByteArray code, int offset) {
      int targetOffset = 0xff&code.getByte(offset);
      
       popo.appendChar(' ').appendInt(targetOffset).appendText(TextFactory.create("[-> ")).
      appendInt(computeTarget(opcode, instructionOffset, targetOffset)).appendChar(']');
    }

    /**
     * Reading a char makes the displacement unsigned (0 to 65535), so direction comes only from
     * isBackwardBranch.
     */
    private   void printShortTarget(TextBuilder popo, int opcode, int instructionOffset, 
                                    ByteArray code, int offset) {
      char targetOffset = code.getChar(offset);
      popo.appendChar(' ').appendInt(targetOffset).appendText(TextFactory.create("[-> ")).
      appendInt(computeTarget(opcode, instructionOffset,targetOffset)).appendChar(']');
    }

  /**
   * Pads to at least five digits: 42 prints "00042: ", while 12345 and larger values get no
   * padding.
   */
  private   void printAddress(TextBuilder popo, int address) 
    { 
      if (address < 10000) popo.appendChar('0'); 
      if (address < 1000)  popo.appendChar('0'); 
      if (address < 100)   popo.appendChar('0'); 
      if (address < 10)    popo.appendChar('0'); 
      popo.appendInt(address).appendText(TextFactory.create(": ")); 
    }

    /**
     * The target is counted from the end of the instruction; e.g. an instruction at 50 with length
     * 2 and displacement 10 targets 62 forward and 42 backward.
     */
    private   int computeTarget(int opcode, int offset, int targetOffset) {
      if (isBackwardBranch(opcode)) 
        targetOffset = -targetOffset;
      return offset + OpcodeTable.OpcodeFormats.FORMAT.length(opcode) + targetOffset; 
    }
    
    /** Opcodes whose branch offset is subtracted (backward jumps). */
    private  boolean isBackwardBranch(int opcode)  {
      // Covers the unconditional jumps 204 and 205 and some of the conditional cases above. Any
      // opcode not listed is treated as a forward branch.
      switch (opcode) {
        case 204:
        case 205:
        case 224:
        case 225:
        case 226:
        case 227:
        case 228:
        case 229:
        case 230:
        case 231:
        case 232:
        case 233:
        case 234:
        case 235:
        case 236:
        case 237:
        case 238:
        case 239:
          return true;
        default:
          return false;
      }
    }
}
