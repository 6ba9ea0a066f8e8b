/*
 * Interprets a compact stack bytecode for scripts. Each operand slot has three parallel lanes
 * (int, long, Object) that share one stack pointer, so one index can hold a value of any kind.
 * execute is the entry point: it may run the script's "<init>" member, puts the Job in slot 0 with
 * its arguments above it, and calls interpret under the lock from getSyncLock. interpret handles
 * CALL and same-script INVOKE as jumps inside its loop, and recurses with a barrier slot for
 * INVOKE into another script. Each call frame's slot holds the return ip in the int lane, the
 * caller's fp in the long lane and the Job or Closure in the object lane.
 */
package unnamed;

/**
 * Subclasses supply natives and instance checks; run executes currentMethod on a thread and then
 * hands this microthread back to the scheduler.
 */
public abstract class Microthread implements Runnable
{
  /**
   * Gives runInitializer the current microthread, receives error reports from interpret, and is
   * told through setCurrent when run finishes.
   */
  public AppManager scheduler;
  /**
   * Job that run executes; clearSlots resets it to null.
   */
  public Job    currentMethod;

  /**
   * The three lanes are always replaced together with the same length, so an index valid in one is
   * valid in all; ENTER and ENTERC grow them, and interpret reloads its local copies after a
   * nested call.
   */
  private int[]    intSlots;
  private long[]   longSlots;
  private Object[] objectSlots;

  public Microthread (AppManager screen)
  {
    this.scheduler = screen;
    // Each lane starts with 32 slots; a frame that needs more triggers growth in ENTER or ENTERC.
    this.intSlots = new int[32];
    this.longSlots = new long[32];
    this.objectSlots = new Object[32];
  }

  /**
   * CodedExceptions from interpret are logged inside execute; anything else thrown is dropped
   * here, and the scheduler is told in every case through the finally block.
   */
  public void run ()
  {
    try
    {
      this.execute (this.currentMethod);
    }
    catch (Throwable e)
    {
      // Ignore
    }
    finally
    {
      // Hand this microthread back to the scheduler
      this.scheduler.setCurrent (this);
    }
  }

  /**
   * Booleans live in the int lane: any nonzero value reads as true, and setBoolean writes 1 or 0.
   */
  public final boolean getBoolean (int index)
  {
    return this.intSlots[index] != 0;
  }

  public final int getInt (int index)
  {
    return this.intSlots[index];
  }

  public final long getLong (int index)
  {
    return this.longSlots[index];
  }

  public final Object getObject (int index)
  {
    return this.objectSlots[index];
  }

  public final void setBoolean (int index, boolean value)
  {
    this.intSlots[index] = value ? 1 : 0;
  }

  public final void setInt (int index, int value)
  {
    this.intSlots[index] = value;
  }

  public final void setObject (int index, Object value)
  {
    this.objectSlots[index] = value;
  }

  /**
   * Big-endian unsigned 16-bit read: bytes 0x01 0x02 give 258, bytes 0xFF 0xFE give 65534. Used
   * for absolute jump targets and constant-pool indices.
   */
  private static int readUnsignedShort2 (byte[] bytes, int index)
  {
    return ((bytes[index] & 0xff) << 8) | (bytes[index + 1] & 0xff);
  }

  /**
   * Same big-endian read, but cast to short so the result is signed: bytes 0xFF 0xFE give -2. Used
   * for SIPUSH and member and message indices.
   */
  private static short readShort2 (byte[] bytes, int index)
  {
    return (short) (((bytes[index] & 0xff) << 8) | (bytes[index + 1] & 0xff));
  }

  /**
   * Runs the script's "<init>" member only when consumeFlag returns false and the member exists.
   * It runs on the scheduler's current microthread, which need not be this one, and setCurrent
   * restores that microthread even if execute throws.
   */
  private void runInitializer (Script script)
  {
    if (!script.consumeFlag ())
    {
      Job init = script.findMember ("<init>");
      if (init != null)
      {
        Microthread mt = this.scheduler.getCurrent ();
        try
        {
          mt.execute (init);
        }
        finally
        {
          this.scheduler.setCurrent (mt);
        }
      }
    }
  }

  /**
   * Lock that execute holds while interpreting; by default the microthread itself, and subclasses
   * may choose a different object per script.
   */
  protected Object getSyncLock (Script script)
  {
    return this;
  }

  /**
   * The initializer runs first. Slot 0 then becomes the outermost frame slot holding the job, with
   * argCount arguments in slots 1 to argCount, so interpret starts with sp = argCount and barrier
   * 0.
   */
  public final void execute (Job job)
  {
    Script s = job.script;
    this.runInitializer (s);
    this.objectSlots[0] = job;
    synchronized (this.getSyncLock (s))
    {
      try
      {
        // Barrier 0 means the return that unwinds the outermost frame ends interpret, leaving any
        // results from slot 0 upward.
        this.interpret (job.entry, s.bytes, job.argCount, s, 0);
      }
      catch (final CodedException ex)
      {
        // Builds a multi-line report: the message, the script name, the native id in hex when the
        // code is positive, the source line when lineOf finds one, and the raw instruction offset.
        StringBuffer sb = new StringBuffer (100);
        int line;

        sb.append (ex.getMessage ());
        sb.append ('\n');
        sb.append ("  at ");
        sb.append (s.name);
        sb.append ('\n');
        if (ex.code > 0)
        {
          sb.append ("  at native 0x");
          sb.append (Integer.toHexString (ex.code));
          sb.append ('\n');
        }
        if ((line = s.lineOf (ex.offset)) > 0)
        {
          sb.append ("  at line ");
          sb.append (line);
          sb.append ('\n');
        }
        sb.append ("  at ip ");
        sb.append (ex.offset);

        CoreUtil.logError (sb.toString ());
      }
    }
  }

  /**
   * Only the object lane is cleared, dropping references so they can be collected; int and long
   * values remain in place.
   */
  public void clearSlots ()
  {
    for (int i = this.objectSlots.length - 1; i >= 0; --i)
    {
      this.objectSlots[i] = null;
    }
    this.currentMethod = null;
  }

  /**
   * Runs bytecode from ip until a return reaches the barrier slot, then returns how many result
   * slots it left, starting at that slot: 0 for RET, 1 for single-value returns, the copied count
   * for MRETURN. sp is the index of the top item, so pushes pre-increment it and pops decrement
   * it. Every failure leaves as a CodedException with offset set.
   */
  public final int interpret (int ip, byte[] bytes, int sp, Script script,
      int barrier)
  {
    // Local copies of the lanes for speed; they must be reloaded from the fields whenever a nested
    // interpret may have grown them.
    int[] iregs = this.intSlots;
    long[] lregs = this.longSlots;
    Object[] oregs = this.objectSlots;
    // fp stays 0 until ENTER or ENTERC sets it from sp and the argument count.
    int fp = 0;

    try
    {
      while (true)
      {
        switch (bytes[ip++])
        {
          /*-------------------------------------------------------------------------------------
          | RETURNS
          -------------------------------------------------------------------------------------*/

          // LRETURN
          case (byte) 0x80:
          {
            long value = lregs[sp];
            // The frame slot is fp - 1, where the call stored the return ip in the int lane and
            // the caller's fp in the long lane; the result is moved into that slot.
            sp = fp - 1;
            ip = iregs[sp];
            // The caller's fp is read from lregs[sp] before the result overwrites that same long
            // slot; swapping these two lines would restore fp from the return value.
            fp = (int) lregs[sp];
            lregs[sp] = value;
            if (sp == barrier)
            {
              return 1;
            }
            continue;
          }

          // ARETURN
          case (byte) 0x81:
          {
            Object value = oregs[sp];
            sp = fp - 1;
            ip = iregs[sp];
            // The object result uses the frame slot's object lane, so the saved ip and fp in the
            // other lanes are still readable afterwards.
            oregs[sp] = value;
            if (sp == barrier)
            {
              return 1;
            }
            // fp is restored only when the loop continues; at the barrier this interpret exits and
            // its fp is discarded.
            fp = (int) lregs[sp];
            continue;
          }

          // MRETURN count type...
          // Returns several values, copying each by its type tag into the caller's frame.
          case (byte) 0x82:
          {
            int p = ip;
            int count = bytes[p++];
            // The results are the top count items: with count 2 and sp 20 they start at slot 19.
            int src = sp - count + 1;
            sp = fp - 1;
            fp = (int) lregs[sp];
            ip = iregs[sp];
            // The return ip and fp are read before copying because the copy may overwrite them.
            // For tags int then object, iregs[frame] gets iregs[19] and oregs[frame + 1] gets
            // oregs[20].
            int frame = sp;
            --sp;
            while (count-- > 0)
            {
              switch (bytes[p++])
              {
                case 0x00:
                  iregs[++sp] = iregs[src++];
                  break;

                case 0x01:
                  lregs[++sp] = lregs[src++];
                  break;

                case 0x02:
                  oregs[++sp] = oregs[src++];
                  break;

                default:
                  break;
              }
            }
            // Returns the number of slots written, frame through sp. The type bytes need no
            // skipping because ip comes from the frame.
            if (frame == barrier)
            {
              return sp - frame + 1;
            }
            continue;
          }

          // FRAMEADDR offset8
          case (byte) 0x83:
            // Pushes an absolute slot index: fp plus the signed offset, so fp 5 with offset -1
            // gives 4, the frame slot.
            iregs[++sp] = fp + bytes[ip++];
            continue;

          // ISTORE depth
          case (byte) 0x84:
            // Depth is counted from the top before the pop: depth 2 at sp 10 writes slot 8, then
            // sp becomes 9.
            iregs[sp - bytes[ip++]] = iregs[sp];
            --sp;
            continue;

          // LSTORE depth
          case (byte) 0x85:
            lregs[sp - bytes[ip++]] = lregs[sp];
            --sp;
            continue;

          // ASTORE depth
          case (byte) 0x86:
            oregs[sp - bytes[ip++]] = oregs[sp];
            --sp;
            continue;

          // LDM member16
          case (byte) 0x87:
            // The member index is read as a signed 16-bit value.
            oregs[++sp] = script.memberAt (readShort2 (bytes, ip));
            ip += 2;
            continue;

          // LDMSG message16
          // Unknown indices and a missing table yield an empty string.
          case (byte) 0x88:
          {
            String s;
            if (script.names != null)
            {
              try
              {
                // readShort2 is signed, so indices above 32767 become negative and take the same
                // empty-string path.
                s = script.names[readShort2 (bytes, ip)];
              }
              catch (ArrayIndexOutOfBoundsException e)
              {
                s = "";
              }
            }
            else
            {
              s = "";
            }
            oregs[++sp] = s;
            ip += 2;
            continue;
          }

          // INVOKE depth
          // Calls the job stored at the frame slot, nesting the interpreter for other scripts.
          case (byte) 0x89:
          {
            // Same frame protocol as CALL: the slot depth items below the top gets the return ip,
            // just past the depth byte, and the caller's fp. Its object lane must already hold the
            // Job.
            int frame = sp - bytes[ip++];
            iregs[frame] = ip;
            lregs[frame] = fp;
            Job job = (Job) oregs[frame];
            // Within one script the call is only a jump; the callee's ENTER builds its frame in
            // this same loop.
            if (script == job.script)
            {
              ip = job.entry;
              continue;
            }
            Script target = job.script;
            try
            {
              this.getSyncLock (target);
              this.runInitializer (target);
              // The nested interpret uses this frame as its barrier, so its return lands in the
              // frame slot. sp becomes frame - 1 plus the result count: frame 10 with one result
              // leaves sp 10 and the value in slot 10. The outer ip was never changed, so
              // execution resumes after the INVOKE.
              sp = frame - 1 + this.interpret (job.entry, target.bytes, sp, target, frame);
            }
            finally
            {
              this.getSyncLock (script);
            }
            // The callee may have grown the lanes through ENTER, which replaces the fields;
            // without this reload the loop would keep using the old arrays.
            iregs = this.intSlots;
            lregs = this.longSlots;
            oregs = this.objectSlots;
            continue;
          }

          /*-------------------------------------------------------------------------------------
          | CLOSURE VARIABLES
          -------------------------------------------------------------------------------------*/

          case (byte) 0x8A:
            // Closure reads push from the Closure that ENTERC placed in the frame slot's object
            // lane; the byte operand indexes the matching array.
            iregs[++sp] = ((Closure) oregs[fp - 1]).intValues[bytes[ip++]];
            continue;

          case (byte) 0x8B:
            lregs[++sp] = ((Closure) oregs[fp - 1]).longValues[bytes[ip++]];
            continue;

          case (byte) 0x8C:
            oregs[++sp] = ((Closure) oregs[fp - 1]).objectValues[bytes[ip++]];
            continue;

          // Closure stores copy the top value into the closure without popping it.
          case (byte) 0x8D:
            ((Closure) oregs[fp - 1]).intValues[bytes[ip++]] = iregs[sp];
            continue;

          case (byte) 0x8E:
            ((Closure) oregs[fp - 1]).longValues[bytes[ip++]] = lregs[sp];
            continue;

          case (byte) 0x8F:
            ((Closure) oregs[fp - 1]).objectValues[bytes[ip++]] = oregs[sp];
            continue;

          case (byte) 0x90:
            // The operation byte comes first, then the index byte; the value incDecInt returns is
            // pushed.
            iregs[++sp] = incDecInt (((Closure) oregs[fp - 1]).intValues, bytes[ip + 1], bytes[ip]);
            ip += 2;
            continue;

          case (byte) 0x91:
            lregs[++sp] = incDecLong (((Closure) oregs[fp - 1]).longValues, bytes[ip + 1], bytes[ip]);
            ip += 2;
            continue;

          case (byte) 0x92:
            // Compound assignment on a closure variable: operator byte first, then index; the top
            // value is replaced by the stored result.
            iregs[sp] = compoundAssignInt (bytes[ip], ((Closure) oregs[fp - 1]).intValues, bytes[ip + 1], iregs[sp]);
            ip += 2;
            continue;

          case (byte) 0x93:
            lregs[sp] = compoundAssignLong (bytes[ip], ((Closure) oregs[fp - 1]).longValues, bytes[ip + 1], lregs[sp]);
            ip += 2;
            continue;

          // ENTERC: enter, with a closure for the frame's shared variables
          case (byte) 0x94:
          {
            // The operands are the argument count, the local count, a headroom byte, then three
            // closure array sizes. fp points at the first argument: sp 12 with 3 arguments gives
            // fp 10 and frame slot 9.
            int localAmount = bytes[ip + 1];
            fp = sp - bytes[ip] + 1;

            sp += localAmount;

            // Check and ensure capacity
            int headroom = bytes[ip + 2] + 8;
            // The lanes grow by at least 32 slots and keep their positions, so sp and fp stay
            // valid. The fields are updated too, so callers that reload them see the new arrays.
            // The margin here is the byte plus 8; ENTER uses the byte plus 16.
            if ((sp + headroom) >= iregs.length)
            {
              int newCapacity = iregs.length + Math.max (headroom, 32);
              int[] iregsTemp = new int[newCapacity];
              long[] lregsTemp = new long[newCapacity];
              Object[] oregsTemp = new Object[newCapacity];
              int oldLength = iregs.length;

              System.arraycopy (iregs, 0, iregsTemp, 0, oldLength);
              System.arraycopy (lregs, 0, lregsTemp, 0, oldLength);
              System.arraycopy (oregs, 0, oregsTemp, 0, oldLength);

              iregs = iregsTemp;
              this.intSlots = iregs;

              lregs = lregsTemp;
              this.longSlots = lregs;

              oregs = oregsTemp;
              this.objectSlots = oregs;
            }

            // The closure records the script, the offset of this ENTERC opcode and the argument
            // count.
            Closure closure = new Closure (script, ip - 1, bytes[ip]);
            ip += 3;

            int arrayInts = bytes[ip++];
            int arrayLongs = bytes[ip++];
            int arrayObjects = bytes[ip++];

            // An array is allocated only for a positive size; otherwise the field keeps whatever
            // the Closure constructor set.
            if (arrayInts > 0)
            {
              closure.intValues = new int[arrayInts];
            }
            if (arrayLongs > 0)
            {
              closure.longValues = new long[arrayLongs];
            }
            if (arrayObjects > 0)
            {
              closure.objectValues = new Object[arrayObjects];
            }

            // Replaces the Job that INVOKE or execute left in the frame slot; closure opcodes in
            // this frame read the closure from here.
            oregs[fp - 1] = closure;
            continue;
          }

          case (byte) 0x95:
            // Asks the Job in the frame slot for a new closure, passing an unsigned 16-bit and a
            // signed 8-bit operand, and pushes the result.
            oregs[++sp] = ((Job) oregs[fp - 1]).newClosure (readUnsignedShort2 (bytes, ip),
                bytes[ip + 2]);
            ip += 3;
            continue;

          // TERM
          case (byte) 0x96:
            // Caught below, stamped with the offset, and logged by execute like any other failure.
            throw new CodedException ("microthread has finished", 0);

          // TABLESWITCH low16 high16 default16 targets16...
          case (byte) 0x97:
          {
            // low and high are indices into the script.ints pool, not the bounds themselves.
            // Targets are absolute 16-bit addresses, two bytes each, starting at ip + 6: with low
            // 3, high 5 and value 4 the target is read at ip + 8, while value 7 takes the default
            // at ip + 4.
            int value = iregs[sp--];
            int low = script.ints[readUnsignedShort2 (bytes, ip)];
            int high = script.ints[readUnsignedShort2 (bytes, ip + 2)];
            if (low <= value && value <= high)
            {
              ip = readUnsignedShort2 (bytes, ip + 6 + ((value - low) << 1));
              continue;
            }
            ip = readUnsignedShort2 (bytes, ip + 4);
            continue;
          }

          /*-------------------------------------------------------------------------------------
          | NATIVES
          -------------------------------------------------------------------------------------*/

          // SNATIVE method8 (0x200 range)
          case (byte) 0x98:
            try
            {
              // Native ids are split into ranges by opcode: ONATIVE uses 0x00-0xFF, NATIVE
              // 0x100-0x1FF and SNATIVE 0x200-0x2FF, and & 0xFF keeps the operand byte unsigned.
              // invokeNative returns how many slots to drop from sp. ip advances only after
              // success, so the catch still reads the operand byte for the code.
              sp -= invokeNative (sp, iregs, oregs, lregs, 0x200 | (bytes[ip] & 0xFF));
              ip++;
              continue;
            }
            catch (Exception ex)
            {
              ex.printStackTrace ();
              // The native id becomes the exception code, which execute prints in hex.
              throw new CodedException (ex.toString (), 0x200 | (bytes[ip] & 0xFF));
            }

          /*-------------------------------------------------------------------------------------
          | OPERANDS
          -------------------------------------------------------------------------------------*/

          // NOP
          case 0x00:
          case 0x16:
            continue;

          // POP1
          case 0x01:
            --sp;
            continue;

          // POPN count
          case 0x02:
            sp -= bytes[ip++];
            continue;

          // ISWAP depth
          // Swaps the item at the given depth with the top item.
          case 0x03:
          {
            // Depth 0 names the top itself, so a swap at depth 0 changes nothing.
            int other = sp - bytes[ip++];
            int temp = iregs[sp];
            iregs[sp] = iregs[other];
            iregs[other] = temp;
            continue;
          }

          // LSWAP depth
          case 0x04:
          {
            int other = sp - bytes[ip++];
            long ltemp = lregs[sp];
            lregs[sp] = lregs[other];
            lregs[other] = ltemp;
            continue;
          }

          // ASWAP depth
          case 0x05:
          {
            int other = sp - bytes[ip++];
            Object otemp = oregs[sp];
            oregs[sp] = oregs[other];
            oregs[other] = otemp;
            continue;
          }

          // ILOAD depth
          // Pushes a copy of the item at the given depth.
          case 0x06:
            // Depth 0 duplicates the top; depth 1 copies the item just below it.
            iregs[sp + 1] = iregs[sp - bytes[ip++]];
            ++sp;
            continue;

          // LLOAD depth
          case 0x07:
            lregs[sp + 1] = lregs[sp - bytes[ip++]];
            ++sp;
            continue;

          // ALOAD depth
          case 0x08:
            oregs[sp + 1] = oregs[sp - bytes[ip++]];
            ++sp;
            continue;

          // ICONST_M1 iconst-x=-1
          case 0x09:
            iregs[++sp] = -1;
            continue;

          // ICONST_0 iconst-x=0
          case 0x0A:
            iregs[++sp] = 0;
            continue;

          // ICONST_1 iconst-x=1
          case 0x0B:
            iregs[++sp] = 1;
            continue;

          // ICONST_2 iconst-x=2
          case 0x0C:
            iregs[++sp] = 2;
            continue;

          // LDC constant16
          // Push a constant 'int' from the constant pool.
          case 0x0D:
            // The index is unsigned, so pool entries up to 65535 are reachable.
            iregs[++sp] = script.ints[readUnsignedShort2 (bytes, ip)];
            ip += 2;
            continue;

          // LCONST_0 lconst-x=0
          case 0x0E:
            lregs[++sp] = 0;
            continue;

          // LCONST_1 lconst-x=1
          case 0x0F:
            lregs[++sp] = 1;
            continue;

          // LDC2 constant16
          // Push a constant 'long' from the constant pool.
          case 0x10:
            lregs[++sp] = script.longs[readUnsignedShort2 (bytes, ip)];
            ip += 2;
            continue;

          // ACONST_NULL aconst-x=null
          case 0x11:
            oregs[++sp] = null;
            continue;

          // ACONST_BLANK aconst-x=""
          case 0x12:
            oregs[++sp] = "";
            continue;

          // LDS constant16
          // Push a constant 'string' from the constant pool.
          case 0x13:
            oregs[++sp] = script.strings[readUnsignedShort2 (bytes, ip)];
            ip += 2;
            continue;

          // BIPUSH immediate8
          // Pushes a byte to the top of the operand stack. Extends the byte to int.
          case 0x14:
            // Sign extension means byte 0xFF pushes -1.
            iregs[++sp] = bytes[ip++];
            continue;

          // SIPUSH constant16
          // Pushes a short to the top of the operand stack. Extends short to int.
          case 0x15:
            iregs[++sp] = readShort2 (bytes, ip);
            ip += 2;
            continue;

          /*-------------------------------------------------------------------------------------
          | CONVERSIONS
          -------------------------------------------------------------------------------------*/

          // BTOH
          case 0x17:
            // Conversions rewrite the same slot index, reading one lane and writing another; the
            // slot's other lanes keep their old values.
            lregs[sp] = iregs[sp] != 0 ? 1L : 0L;
            continue;

          // ITOB
          case 0x18:
            // Any nonzero int becomes 1, so -5 becomes 1 and 0 stays 0.
            if (iregs[sp] != 0)
            {
              iregs[sp] = 1;
            }
            continue;

          // ITOH
          case 0x19:
            lregs[sp] = iregs[sp];
            continue;

          // HTOB
          case 0x1A:
            iregs[sp] = lregs[sp] != 0 ? 1 : 0;
            continue;

          // HTOI
          case 0x1B:
            // The cast keeps only the low 32 bits of the long.
            iregs[sp] = (int) lregs[sp];
            continue;

          // BTOS
          case 0x1C:
            oregs[sp] = iregs[sp] != 0 ? "true" : "false";
            continue;

          // ITOS
          case 0x1D:
            oregs[sp] = String.valueOf (iregs[sp]);
            continue;

          // HTOS
          case 0x1E:
            oregs[sp] = String.valueOf (lregs[sp]);
            continue;

          // ATOS
          case 0x1F:
          {
            Object obj = oregs[sp];
            if (obj != null)
            {
              oregs[sp] = obj.toString ();
            }
            else
            {
              oregs[sp] = "null";
            }
            continue;
          }

          // TOBOOL
          case 0x20:
            // Only an object equal to the exact string "true" gives 1; "TRUE", null and non-String
            // values give 0.
            iregs[sp] = "true".equals (oregs[sp]) ? 1 : 0;
            continue;

          // TOI
          case 0x21:
          {
            int i = 0;
            Object obj = oregs[sp];
            if (obj != null)
            {
              // A null object gives 0 without calling the parser.
              i = CoreUtil.safeParseInt (obj.toString ());
            }
            iregs[sp] = i;
            continue;
          }

          // TOH
          case 0x22:
            // Both a null object and text that Long.parseLong rejects give 0.
            try
            {
              long j = 0;
              Object obj = oregs[sp];
              if (obj != null)
              {
                j = Long.parseLong (obj.toString ());
              }
              lregs[sp] = j;
            }
            catch (NumberFormatException nfe)
            {
              lregs[sp] = 0L;
            }
            continue;

          // CTOS
          case 0x23:
            // The cast to char keeps only the low 16 bits of the int.
            oregs[sp] = String.valueOf ((char) iregs[sp]);
            continue;

          // STOC
          case 0x24:
          {
            // Pushes the code of the first character, or 0 for null or an empty string.
            int k = 0;
            Object obj = oregs[sp];
            if (obj != null)
            {
              String s = obj.toString ();
              if (s.length () > 0)
              {
                k = s.charAt (0);
              }
            }
            iregs[sp] = k;
            continue;
          }

          /*-------------------------------------------------------------------------------------
          | ARITHMETIC
          -------------------------------------------------------------------------------------*/

          // IADD
          case 0x25:
            // Java evaluates the array index --sp before the right side, so sp + 1 is the old top:
            // at sp 5, slot 4 becomes slot 4 plus slot 5 and sp ends at 4. Every binary operator
            // below uses this pattern.
            iregs[--sp] += iregs[sp + 1];
            continue;

          // LADD
          case 0x26:
            lregs[--sp] += lregs[sp + 1];
            continue;

          // ISUB
          case 0x27:
            iregs[--sp] -= iregs[sp + 1];
            continue;

          // LSUB
          case 0x28:
            lregs[--sp] -= lregs[sp + 1];
            continue;

          // IMUL
          case 0x29:
            iregs[--sp] *= iregs[sp + 1];
            continue;

          // LMUL
          case 0x2A:
            lregs[--sp] *= lregs[sp + 1];
            continue;

          // IDIV
          case 0x2B:
            // Division or remainder by zero throws ArithmeticException, which the Throwable
            // handler turns into a CodedException.
            iregs[--sp] /= iregs[sp + 1];
            continue;

          // LDIV
          case 0x2C:
            lregs[--sp] /= lregs[sp + 1];
            continue;

          // IMOD
          case 0x2D:
            iregs[--sp] %= iregs[sp + 1];
            continue;

          // LMOD
          case 0x2E:
            lregs[--sp] %= lregs[sp + 1];
            continue;

          // INEG
          case 0x2F:
            iregs[sp] = -iregs[sp];
            continue;

          // LNEG
          case 0x30:
            lregs[sp] = -lregs[sp];
            continue;

          // IOR
          case 0x31:
            iregs[--sp] |= iregs[sp + 1];
            continue;

          // LOR
          case 0x32:
            lregs[--sp] |= lregs[sp + 1];
            continue;

          // IAND
          case 0x33:
            iregs[--sp] &= iregs[sp + 1];
            continue;

          // LAND
          case 0x34:
            lregs[--sp] &= lregs[sp + 1];
            continue;

          // IXOR
          case 0x35:
            iregs[--sp] ^= iregs[sp + 1];
            continue;

          // LXOR
          case 0x36:
            lregs[--sp] ^= lregs[sp + 1];
            continue;

          // ISHL
          case 0x37:
            // Java uses only the low 5 bits of an int shift count (6 bits for long), so shifting
            // by 33 equals shifting by 1.
            iregs[--sp] <<= iregs[sp + 1];
            continue;

          // LSHL
          case 0x38:
            lregs[--sp] <<= (int) lregs[sp + 1];
            continue;

          // ISHR
          case 0x39:
            // >> is an arithmetic shift, so negative values stay negative.
            iregs[--sp] >>= iregs[sp + 1];
            continue;

          // LSHR
          case 0x3A:
            lregs[--sp] >>= (int) lregs[sp + 1];
            continue;

          // INOT
          case 0x3B:
            // XOR with all ones is the bitwise complement.
            iregs[sp] ^= 0xffffffff;
            continue;

          // LNOT
          case 0x3C:
            lregs[sp] ^= 0xFFFFFFFFFFFFFFFFL;
            continue;

          // SCONCAT
          case 0x3D:
            // StringBuffer.append(Object) writes "null" for a null reference, so null operands
            // concatenate as that text.
            oregs[--sp] = new StringBuffer ().append (oregs[sp]).append (oregs[sp + 1]).toString ();
            continue;

          /*-------------------------------------------------------------------------------------
          | INCREMENT / COMPOUND ASSIGNMENT
          -------------------------------------------------------------------------------------*/

          // Local
          case 0x3E:
            // Local increment: the operation byte comes first, the index is fp plus the signed
            // offset byte, and the value incDecInt returns is pushed.
            iregs[++sp] = incDecInt (iregs, fp + bytes[ip + 1], bytes[ip]);
            ip += 2;
            continue;

          case 0x3F:
            lregs[++sp] = incDecLong (lregs, fp + bytes[ip + 1], bytes[ip]);
            ip += 2;
            continue;

          // Global
          case 0x40:
            // The global variants index the script's global arrays directly by the byte.
            iregs[++sp] = incDecInt (script.intGlobals, bytes[ip + 1], bytes[ip]);
            ip += 2;
            continue;

          case 0x41:
            lregs[++sp] = incDecLong (script.longGlobals, bytes[ip + 1], bytes[ip]);
            ip += 2;
            continue;

          // Field of the object at the stack top
          case 0x42:
            // The object on top is replaced by the value returned after changing its field.
            iregs[sp] = incDecInt (((TypedArrays) oregs[sp]).ints, bytes[ip + 1], bytes[ip]);
            ip += 2;
            continue;

          case 0x43:
            lregs[sp] = incDecLong (((TypedArrays) oregs[sp]).longs, bytes[ip + 1], bytes[ip]);
            ip += 2;
            continue;

          case 0x44:
            // Compound assignment to a local: the top value is the right-hand side and is replaced
            // by the stored result.
            iregs[sp] = compoundAssignInt (bytes[ip], iregs, fp + bytes[ip + 1], iregs[sp]);
            ip += 2;
            continue;

          case 0x45:
            lregs[sp] = compoundAssignLong (bytes[ip], lregs, fp + bytes[ip + 1], lregs[sp]);
            ip += 2;
            continue;

          case 0x46:
            iregs[sp] = compoundAssignInt (bytes[ip], script.intGlobals, bytes[ip + 1], iregs[sp]);
            ip += 2;
            continue;

          case 0x47:
            lregs[sp] = compoundAssignLong (bytes[ip], script.longGlobals, bytes[ip + 1], lregs[sp]);
            ip += 2;
            continue;

          case 0x48:
            --sp;
            // [ ... object value ] => [ ... result ]: sp is lowered first, so oregs[sp] is the
            // object and sp + 1 the value, and the result lands in the object's slot.
            iregs[sp] = compoundAssignInt (bytes[ip], ((TypedArrays) oregs[sp]).ints, bytes[ip + 1], iregs[sp + 1]);
            ip += 2;
            continue;

          case 0x49:
            --sp;
            lregs[sp] = compoundAssignLong (bytes[ip], ((TypedArrays) oregs[sp]).longs, bytes[ip + 1], lregs[sp + 1]);
            ip += 2;
            continue;

          /*-------------------------------------------------------------------------------------
          | LOCALS, GLOBALS AND FIELDS
          -------------------------------------------------------------------------------------*/

          case 0x4A:
            // Locals are fp-relative: offset 0 is the first argument, and offset -1 is the frame
            // slot.
            iregs[++sp] = iregs[fp + bytes[ip++]];
            continue;

          case 0x4B:
            lregs[++sp] = lregs[fp + bytes[ip++]];
            continue;

          case 0x4C:
            oregs[++sp] = oregs[fp + bytes[ip++]];
            continue;

          // Stores to locals and globals leave the value on the stack, so assignments can be
          // chained.
          case 0x4D:
            iregs[fp + bytes[ip++]] = iregs[sp];
            continue;

          case 0x4E:
            lregs[fp + bytes[ip++]] = lregs[sp];
            continue;

          case 0x4F:
            oregs[fp + bytes[ip++]] = oregs[sp];
            continue;

          case 0x50:
            iregs[++sp] = script.intGlobals[bytes[ip++]];
            continue;

          case 0x51:
            lregs[++sp] = script.longGlobals[bytes[ip++]];
            continue;

          case 0x52:
            oregs[++sp] = script.objectGlobals[bytes[ip++]];
            continue;

          case 0x53:
            script.intGlobals[bytes[ip++]] = iregs[sp];
            continue;

          case 0x54:
            script.longGlobals[bytes[ip++]] = lregs[sp];
            continue;

          case 0x55:
            script.objectGlobals[bytes[ip++]] = oregs[sp];
            continue;

          case 0x56:
            // Replaces the object on top with the value of its field.
            iregs[sp] = ((TypedArrays) oregs[sp]).ints[bytes[ip++]];
            continue;

          case 0x57:
            lregs[sp] = ((TypedArrays) oregs[sp]).longs[bytes[ip++]];
            continue;

          case 0x58:
            oregs[sp] = ((TypedArrays) oregs[sp]).objects[bytes[ip++]];
            continue;

          // Field stores leave the value on the stack
          // [ ... object value ] => [ ... value ]
          case 0x59:
          {
            int value = iregs[sp];
            ((TypedArrays) oregs[sp - 1]).ints[bytes[ip++]] = value;
            iregs[--sp] = value;
            continue;
          }

          case 0x5A:
          {
            long value = lregs[sp];
            ((TypedArrays) oregs[sp - 1]).longs[bytes[ip++]] = value;
            lregs[--sp] = value;
            continue;
          }

          case 0x5B:
          {
            Object value = oregs[sp];
            ((TypedArrays) oregs[sp - 1]).objects[bytes[ip++]] = value;
            oregs[--sp] = value;
            continue;
          }

          /*-------------------------------------------------------------------------------------
          | COMPARISONS
          -------------------------------------------------------------------------------------*/

          case 0x5C:
            // Comparisons pop two operands of one lane and leave 0 or 1 in the int lane of the
            // lower slot, using the same --sp pattern as arithmetic.
            iregs[--sp] = iregs[sp] == iregs[sp + 1] ? 1 : 0;
            continue;

          case 0x5D:
            iregs[--sp] = lregs[sp] == lregs[sp + 1] ? 1 : 0;
            continue;

          case 0x5E:
            // Object equality is reference identity: two distinct String objects with the same
            // text compare unequal.
            iregs[--sp] = oregs[sp] == oregs[sp + 1] ? 1 : 0;
            continue;

          case 0x5F:
            iregs[--sp] = iregs[sp] != iregs[sp + 1] ? 1 : 0;
            continue;

          case 0x60:
            iregs[--sp] = lregs[sp] != lregs[sp + 1] ? 1 : 0;
            continue;

          case 0x61:
            iregs[--sp] = oregs[sp] != oregs[sp + 1] ? 1 : 0;
            continue;

          case 0x62:
            iregs[--sp] = iregs[sp] < iregs[sp + 1] ? 1 : 0;
            continue;

          case 0x63:
            iregs[--sp] = lregs[sp] < lregs[sp + 1] ? 1 : 0;
            continue;

          case 0x64:
            iregs[--sp] = iregs[sp] <= iregs[sp + 1] ? 1 : 0;
            continue;

          case 0x65:
            iregs[--sp] = lregs[sp] <= lregs[sp + 1] ? 1 : 0;
            continue;

          case 0x66:
            iregs[--sp] = iregs[sp] > iregs[sp + 1] ? 1 : 0;
            continue;

          case 0x67:
            iregs[--sp] = lregs[sp] > lregs[sp + 1] ? 1 : 0;
            continue;

          case 0x68:
            iregs[--sp] = iregs[sp] >= iregs[sp + 1] ? 1 : 0;
            continue;

          case 0x69:
            iregs[--sp] = lregs[sp] >= lregs[sp + 1] ? 1 : 0;
            continue;

          // ISNULL
          case 0x6A:
            iregs[sp] = oregs[sp] == null ? 1 : 0;
            continue;

          // NONNULL
          case 0x6B:
            iregs[sp] = oregs[sp] == null ? 0 : 1;
            continue;

          // BNOT
          case 0x6C:
            iregs[sp] = iregs[sp] != 0 ? 0 : 1;
            continue;

          // BXOR
          case 0x6D:
            // Compares the raw ints, so 1 and 2 count as different even though both are nonzero.
            iregs[--sp] = iregs[sp + 1] != iregs[sp] ? 1 : 0;
            continue;

          /*-------------------------------------------------------------------------------------
          | JUMPS
          -------------------------------------------------------------------------------------*/

          // GOTO offset8
          case 0x6E:
            // 8-bit jumps are relative to the operand byte, not the opcode, and the offset is
            // signed: at operand 40, an offset of -10 goes to 30.
            ip += bytes[ip];
            continue;

          // IFI offset8
          case 0x6F:
            // Both forms of IFI and IFN always pop the condition.
            ip += iregs[sp--] != 0 ? bytes[ip] : 2;
            continue;

          // IFN offset8
          case 0x70:
            ip += iregs[sp--] == 0 ? bytes[ip] : 2;
            continue;

          // IFTRUE offset8 (keeps the value when jumping)
          case 0x71:
            // When the jump is taken the value stays for the target to use; when not taken it is
            // popped.
            if (iregs[sp] != 0)
            {
              ip += bytes[ip];
              continue;
            }
            --sp;
            ip += 2;
            continue;

          // IFFALSE offset8 (keeps the value when jumping)
          case 0x72:
            if (iregs[sp] == 0)
            {
              ip += bytes[ip];
              continue;
            }
            --sp;
            ip += 2;
            continue;

          // GOTO address16
          case 0x73:
            // 16-bit jumps are absolute offsets into the script's bytes, from 0 to 65535.
            ip = readUnsignedShort2 (bytes, ip);
            continue;

          // IFI address16
          case 0x74:
            if (iregs[sp--] != 0)
            {
              ip = readUnsignedShort2 (bytes, ip);
              continue;
            }
            ip += 2;
            continue;

          // IFN address16
          case 0x75:
            if (iregs[sp--] == 0)
            {
              ip = readUnsignedShort2 (bytes, ip);
              continue;
            }
            ip += 2;
            continue;

          // IFTRUE address16
          case 0x76:
            if (iregs[sp] != 0)
            {
              ip = readUnsignedShort2 (bytes, ip);
              continue;
            }
            --sp;
            ip += 2;
            continue;

          // IFFALSE address16
          case 0x77:
            if (iregs[sp] == 0)
            {
              ip = readUnsignedShort2 (bytes, ip);
              continue;
            }
            --sp;
            ip += 2;
            continue;

          // NEW ints8 longs8 objects8
          case 0x78:
            // Java evaluates constructor arguments left to right, so the three operand bytes are
            // read in order.
            oregs[++sp] = new TypedArrays (bytes[ip++], bytes[ip++], bytes[ip++]);
            continue;

          // INSTANCEOF type8
          case 0x79:
            // Replaces the object on top with 1 or 0 in the int lane of the same slot.
            iregs[sp] = checkInstance (bytes[ip++], oregs[sp]) ? 1 : 0;
            continue;

          // CALL method16 depth8
          case 0x7A:
          {
            // CALL stays inside this script and this loop. The slot depth items below the top gets
            // the return ip, past the three operand bytes, and the caller's fp, then control jumps
            // to the absolute entry. The slot's object lane is left as it was.
            int p = sp - bytes[ip + 2];
            iregs[p] = ip + 3;
            lregs[p] = fp;
            ip = readUnsignedShort2 (bytes, ip);
            continue;
          }

          // ONATIVE method8
          case 0x7B:
            try
            {
              sp -= invokeNative (sp, iregs, oregs, lregs, bytes[ip] & 0xFF);
              ip++;
              continue;
            }
            catch (Exception ex)
            {
              ex.printStackTrace ();
              throw new CodedException (ex.toString (), bytes[ip] & 0xFF);
            }

          // NATIVE method8 (0x100 range)
          case 0x7C:
            try
            {
              sp -= invokeNative (sp, iregs, oregs, lregs, 0x100 | (bytes[ip] & 0xFF));
              ip++;
              continue;
            }
            catch (Exception ex)
            {
              ex.printStackTrace ();
              throw new CodedException (ex.toString (), 0x100 | (bytes[ip] & 0xFF));
            }

          // ENTER
          case 0x7D:
          {
            // fp points at the first of bytes[ip] arguments, so fp - 1 is the frame slot that CALL
            // or INVOKE filled; sp then reserves the locals above the arguments. Example: sp 7
            // with 2 arguments and 3 locals gives fp 6 and sp 10.
            int localAmount = bytes[ip + 1];
            fp = sp - bytes[ip] + 1;

            sp += localAmount;

            // Check and ensure capacity
            int headroom = bytes[ip + 2] + 16;
            // Growth example: 32 slots, sp 20 and headroom byte 4 give a headroom of 20; 40 >= 32,
            // so the lanes grow to 64.
            if ((sp + headroom) >= iregs.length)
            {
              int newCapacity = iregs.length + Math.max (headroom, 32);
              int[] iregsTemp = new int[newCapacity];
              long[] lregsTemp = new long[newCapacity];
              Object[] oregsTemp = new Object[newCapacity];
              int oldLength = iregs.length;

              System.arraycopy (iregs, 0, iregsTemp, 0, oldLength);
              System.arraycopy (lregs, 0, lregsTemp, 0, oldLength);
              System.arraycopy (oregs, 0, oregsTemp, 0, oldLength);

              iregs = iregsTemp;
              this.intSlots = iregs;

              lregs = lregsTemp;
              this.longSlots = lregs;

              oregs = oregsTemp;
              this.objectSlots = oregs;
            }
            // Skips the three operand bytes; unlike ENTERC, no closure is made and the frame slot
            // keeps its Job.
            ip += 3;
            continue;
          }

          // RET
          case 0x7E:
          {
            // RET returns no value; at the barrier it reports 0 results and exits without
            // restoring sp or fp.
            int frame = fp - 1;
            ip = iregs[frame];
            if (frame == barrier)
            {
              return 0;
            }
            sp = frame - 1;
            fp = (int) lregs[frame];
            continue;
          }

          // IRETURN
          case 0x7F:
          {
            // The result overwrites the return ip in the int lane only after that ip has been
            // read.
            int value = iregs[sp];
            sp = fp - 1;
            ip = iregs[sp];
            iregs[sp] = value;
            if (sp == barrier)
            {
              return 1;
            }
            fp = (int) lregs[sp];
            continue;
          }

          default:
          {
            // ip is already past the opcode, so the message shows the offset just after it; the
            // Throwable handler below wraps this Error.
            throw new Error ("Invalid byte code #" + bytes[ip - 1] + " at " + ip);
          }
        }
      }
    }
    catch (OutOfMemoryError oom)
    {
      // The scheduler is notified before the failure is rethrown as a CodedException with code 0.
      this.scheduler.reportError (5, false);
      throw new CodedException (oom.toString (), 0);
    }
    catch (CodedException ex)
    {
      // Record the offset of the failing instruction
      ex.offset = ip - 1;
      // Each nested interpret level rewrites offset as the exception passes, so execute sees an
      // offset in the outermost script, which matches the name and lineOf it uses.
      throw ex;
    }
    catch (Throwable t)
    {
      // Any other failure, such as a bad cast, an index out of range, division by zero or an
      // invalid opcode, becomes a CodedException with code 0, so execute logs it without a native
      // line.
      CodedException ex = new CodedException (t.toString (), 0);
      ex.offset = ip - 1;
      throw ex;
    }
  }

  /**
   * Codes 0 to 3 pick pre or post increment or decrement and return what Java's operator yields:
   * with reg[index] at 5, POSTINC returns 5 and leaves 6, while PREINC returns 6. Any other code
   * returns the current value unchanged.
   */
  private static int incDecInt (final int[] reg, final int index, final byte oper)
  {
    switch (oper)
    {
      case 0x00: // PREINC
        return ++reg[index];

      case 0x01: // POSTINC
        return reg[index]++;

      case 0x02: // PREDEC
        return --reg[index];

      case 0x03: // POSTDEC
        return reg[index]--;

      default:
    }
    return reg[index];
  }

  /**
   * Long counterpart of incDecInt, with the same operation codes and results.
   */
  private static long incDecLong (final long[] reg, final int index, final byte oper)
  {
    switch (oper)
    {
      case 0x00: // PREINC
        return ++reg[index];

      case 0x01: // POSTINC
        return reg[index]++;

      case 0x02: // PREDEC
        return --reg[index];

      case 0x03: // POSTDEC
        return reg[index]--;

      default:
    }
    return reg[index];
  }

  /**
   * Applies the operator that code selects to values[index] and returns the stored result; GT is
   * an arithmetic right shift and LT a left shift. Example: values[index] 7 with MINUS and value 2
   * stores and returns 5. An unknown code leaves the value as it is and returns it; DIV or MOD by
   * zero throws ArithmeticException.
   */
  private static int compoundAssignInt (final byte code, final int[] values, final int index, final int value)
  {
    switch (code)
    {
      case 0X2B: // PLUS,
        return values[index] += value;

      case 0X2D: // MINUS,
        return values[index] -= value;

      case 0X2A: // STAR,
        return values[index] *= value;

      case 0X2F: // DIV,
        return values[index] /= value;

      case 0X3E: // GT,
        return values[index] >>= value;

      case 0X3C: // LT,
        return values[index] <<= value;

      case 0X25: // MOD,
        return values[index] %= value;

      case 0X7C: // BITOR,
        return values[index] |= value;

      case 0X5E: // BITXOR,
        return values[index] ^= value;

      case 0X26: // BITAND,
        return values[index] &= value;

      default:
    }
    return values[index];
  }

  /**
   * Long counterpart of compoundAssignInt; shift counts are cast to int, and Java uses only their
   * low 6 bits.
   */
  private static long compoundAssignLong (final byte code, final long[] values, final int index, final long value)
  {
    switch (code)
    {
      case 0X2B: // PLUS,
        return values[index] += value;

      case 0X2D: // MINUS,
        return values[index] -= value;

      case 0X2A: // STAR,
        return values[index] *= value;

      case 0X2F: // DIV,
        return values[index] /= value;

      case 0X3E: // GT,
        return values[index] >>= (int) value;

      case 0X3C: // LT,
        return values[index] <<= (int) value;

      case 0X25: // MOD,
        return values[index] %= value;

      case 0X7C: // BITOR,
        return values[index] |= value;

      case 0X5E: // BITXOR,
        return values[index] ^= value;

      case 0X26: // BITAND,
        return values[index] &= value;

      default:
    }
    return values[index];
  }

  /**
   * Subclasses run native nativeId against the lanes, with stackTop as the top index. The returned
   * count is subtracted from sp, so it must be the net number of slots removed. Any exception
   * thrown is wrapped with the id as its code.
   */
  protected abstract int invokeNative (int stackTop, int[] iregs, Object[] oregs, long[] lregs, int nativeId);

  /**
   * Decides INSTANCEOF for a type byte; interpret stores the answer as 1 or 0.
   */
  protected abstract boolean checkInstance (int type, Object check);

}
