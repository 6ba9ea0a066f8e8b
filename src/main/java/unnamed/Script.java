/*
 * Loads a compiled script from a binary package stream into public arrays of bytecode, constants,
 * slot storage and string tables, plus a private member list and line table. readPackage parses
 * the sections in a fixed order and returns null after logging any I/O failure. Once loaded,
 * findMember and memberAt look members up and lineOf maps an instruction index to a source line.
 * release then drops the members, object slots and tag.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *      Compiled script, read from a "package".
 */
public final class Script
{
        /** Bytecode. */
        public byte            [] bytes;
        /**
         * Each slot array is sized from one unsigned byte in readPackage, so it holds 0 to 255
         * entries; it is only allocated there, so it starts zeroed.
         */
        public int             [] intGlobals;
        public long            [] longGlobals;
        /** Integer constants. */
        public int             [] ints;
        /** Long constants. */
        public long            [] longs;
        /** String constants. */
        public String          [] strings;
        /** Additional string table. */
        public String          [] names;
        /** Members, looked up by name. */
        private Job            [] members;
        /** Object slots, cleared by release(). */
        public  Object         [] objectGlobals;


        public  String           name;
                /** Miscellaneous field */
                public Object    tag;
                /** Pairs of (instruction index, source line). */
                private short[]  lineTable;
                /** Set once consumeFlag() has been called. */
                private boolean  flagged;


        /**
         *      Release all references held by the script.
         */
        public final void  release()
        {
                {
                        // The loop works on a local copy taken before the field is cleared, so the
                        // children are still released although members is already null.
                        Job[] childPackages = members;
                        // Release members
                        members = null;
                        if (childPackages != null)
                                for (int i = 0; i < childPackages.length; i++)
                                        childPackages[i].release();
                }

                // Slots are nulled in place; the array keeps its length, so slot indices stay
                // valid.
                for (int i = 0; i < objectGlobals.length; i++)
                        objectGlobals[i] = null;

                this.tag = null;
        }


        /**
         *      Returns whether the flag was already set, and sets it.
         */
        public final boolean  consumeFlag()
        {
                // The return value is read before the finally block runs, so the first call
                // returns false and every later call returns true.
                try { return flagged; }
                finally { flagged = true; }
        }


        /**
         * Entries are (instruction index, line) pairs, searched as if instruction indices ascend.
         * Example with table {0,10, 5,12, 9,15}: index 11 is at least 9, giving 15. Index 7 fails
         * the last-entry test, and the loop at i=2 finds 5 <= 7 < 9, giving 12. Index 3 reaches
         * i=0 and gives 10.
         */
        public final int  lineOf(int instructionIndex)
        {
                if (lineTable == null)
                        return -1;

                int index;
                if ((index = lineTable.length) > 0)
                {
                        // Check the last entry first
                        if (instructionIndex >= lineTable[index - 2])
                        {
                                // The last pair has no upper bound, so any index at or past its
                                // start maps to its line.
                                return lineTable[index - 1];
                        }
                        else
                        {
                                // Walks the earlier pairs from the back, using the next pair's
                                // start as an exclusive upper bound.
                                for (int i = index - 4; i >= 0; i -= 2)
                                        if (lineTable[i] <= instructionIndex && instructionIndex < lineTable[i + 2])
                                                return lineTable[i + 1];
                        }
                }

                // -1 means no line: no table, an empty table, or an index before the first entry.
                return -1;
        }


        /**
         * Case-sensitive linear search; the first match wins, so with duplicate names later
         * members cannot be found by name. Returns null when nothing matches.
         */
        public final Job  findMember(String name)
        {
                Job[] method = members;
                for (int i = 0; i < method.length; i++)
                        if (method[i].name.equals(name))
                                return method[i];

                return null;
        }


        public final Job  memberAt(int i)
        {
                return members[i];
        }


        public static Script  read(String packageName, InputStream stream)
        {
                return readPackage(packageName, new DataInputStream(stream));
        }


        /**
         * Any IOException, including EOFException from a stream that ends early, is logged and
         * turns into a null result.
         */
        private static Script  readPackage(String packageName, DataInputStream data)
        {
                try
                {
                        // The package must begin with this two-byte marker, or it is rejected
                        // before a Script is created.
                        if (data.readUnsignedShort() != 0xE8EC)
                                throw new IOException("Corrupted package");

                        Script script = new Script();
                        script.name     = packageName;

                        // Version and slot counts
                        int version = data.readUnsignedByte();
                        // The version byte is followed by three one-byte slot counts; versions
                        // below 3 are rejected only after these have been read.
                        script.intGlobals = new int[data.readUnsignedByte()];
                        script.longGlobals = new long[data.readUnsignedByte()];
                        script.objectGlobals = new Object[data.readUnsignedByte()];
                        if (version < 3)
                                throw new IOException("invalid cpool");

                        // Read constant pool
                        {
                                // Integers
                                int[] integers = new int[data.readUnsignedShort()];
                                // Each constant section starts with an unsigned 16-bit count (up
                                // to 65535 entries). The arrays are attached to the script only
                                // after all three sections are read.
                                for (int jj = 0, n = integers.length; jj < n; jj++)
                                        integers[jj] = data.readInt();

                                // Longs
                                long[] longs = new long[data.readUnsignedShort()];
                                for (int jj = 0, n = longs.length; jj < n; jj++)
                                        longs[jj] = data.readLong();

                                // Strings
                                String[] strings = new String[data.readUnsignedShort()];
                                for (int jj = 0, n = strings.length; jj < n; jj++)
                                        strings[jj] = data.readUTF();

                                script.ints  = integers;
                                script.longs = longs;
                                script.strings = strings;
                        }

                        // Member definitions
                        {
                                Job[] definitions = new Job[data.readUnsignedShort()];
                                for (int i = 0, n = definitions.length; i < n; i++)
                                {
                                        // Java evaluates arguments left to right, so these reads
                                        // consume the name, the 16-bit value and the byte in
                                        // stream order. Reordering the parameters would misread
                                        // the stream.
                                        definitions[i] = new Job(
                                                script,
                                                data.readUTF(),
                                                data.readUnsignedShort(),
                                                data.readUnsignedByte()
                                                                                                                 );
                                }
                                script.members = definitions;
                        }

                        // Bytecode
                        {
                                // The length is an unsigned 16-bit value, so bytecode is at most
                                // 65535 bytes; readFully fails if the stream holds fewer.
                                script.bytes = new byte[data.readUnsignedShort()];
                                data.readFully(script.bytes);
                        }

                        // Additional string table
                        if (version > 1)
                        {
                                String[] fieldNames;

                                fieldNames = new String[data.readUnsignedShort()];
                                for (int i = 0, n = fieldNames.length; i < n; i++)
                                        fieldNames[i] = data.readUTF();

                                script.names = fieldNames;
                        }

                        // Offset table
                        {
                                // The count is of 16-bit values, not of pairs; lineOf reads them
                                // two at a time.
                                short[]   lines = new short[data.readUnsignedShort()];
                                for (int i = 0, n = lines.length; i < n; i++)
                                        lines[i] = data.readShort();
                                script.lineTable = lines;
                        }

                        // Read and discard a flag
                        if (version > 3)
                                data.readBoolean();

                        return script;
                }
                catch (IOException e)
                {
                        CoreUtil.logException("Script.read", e);
                }

                return null;
        }


        /**
         * Reads a standalone list: a signed 32-bit count, then that many UTF strings. Returns null
         * after logging if the stream fails or ends early.
         */
        public static String[]  readStrings(InputStream data)
        {
                try
                {
                        DataInputStream dataInput;
                        int stringCount;
                        String[] strings = new String[stringCount = (dataInput = new DataInputStream(data)).readInt()];
                        for (int i = 0; i < stringCount; i++)
                                strings[i] = dataInput.readUTF();
                        return strings;
                }
                catch (IOException e)
                {
                        CoreUtil.logException("loadStrings", e);
                }

                return null;
        }
}
