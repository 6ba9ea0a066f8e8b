package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Key/value cache over numbered record stores named storeName + "." + index. Record 1 of store 0
 * holds the key index, and saves of that index are deferred through scheduleSave.
 */
public final class RecordCache {
  private TimerHelper timer;
  private String storeName;
  /**
   * The full flags line up with stores by index. openStore grows both arrays together.
   */
  private RecordStore[] stores = new RecordStore[4];
  private boolean[] full = new boolean[4];
  // tokens
  private Hashtable entries = new Hashtable();
  private long lastWriteTime;
  private TimerJob pendingSave;

  private boolean hasSavedData;
  /**
   * This is the highest store index opened or read from the index. clearAll, reset and getSize
   * walk stores 0..maxIndex.
   */
  private int maxIndex;
  // lazy init
  private boolean initialized;

  public RecordCache(TimerHelper timer, String name) {
    this.timer = timer;
    this.storeName = name;
    load();
  }

  private void load() {
    if (!initialized) {
      // Set before readRecord, because readRecord reaches openStore, which calls load again.
      initialized = true;
      // Index layout: a 16-bit tag, an int count, then per key its UTF name, one byte store index
      // and an int record id.
      byte[] data = readRecord(0, 1);
      if (data != null) {
        hasSavedData = true;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
          // The tag is skipped without being compared to the value flush writes.
          in.readUnsignedShort(); // skip tag
          int count = in.readInt();
          for (int i = 0; i < count; i++) {
            Token e = new Token(in.readUTF());
            // storeBytes only uses store indexes below 32, so one byte holds them.
            e.startOffset = in.readUnsignedByte();
            e.endOffset = in.readInt();
            entries.put(e.name, e);
            maxIndex = Math.max(maxIndex, e.startOffset);
          }
          in.close();
        } catch (IOException ex) {
          CoreUtil.logError(storeName + ": " + ex);
        }
      } else {
        // no saved record - flush once in order to persist data
        flush();
        hasSavedData = true;
      }
    }
  }

  private void scheduleSave() {
    // Every write refreshes the timestamp, but only one save job is queued at a time.
    lastWriteTime = System.currentTimeMillis();
    if (pendingSave == null) {
      pendingSave = new TimerJob(this);
      timer.schedule(pendingSave, 2000L);
    }
  }

  void flush() {
    synchronized (this) {
      if (!initialized)
        return;

      // While writes keep arriving less than 2000 ms apart, the save is pushed back, so a burst of
      // writes yields one index save after it quiets down.
      if (System.currentTimeMillis() - lastWriteTime < 2000) {
        pendingSave = new TimerJob(this);
        timer.schedule(pendingSave, 2000L);
      } else {
        pendingSave = null;
        byte[] data = null;
        ByteBuffer buf = new ByteBuffer(1024);
        try {
          DataOutputStream out = buf.dataStream();
          out.writeShort(0xceed); // tag
          out.writeInt(entries.size());
          for (Enumeration en = entries.elements(); en.hasMoreElements();) {
            Token e = (Token) en.nextElement();
            out.writeUTF(e.name);
            out.writeByte(e.startOffset);
            out.writeInt(e.endOffset);
          }
          out.close();
        } catch (IOException ioex) {
          // must not happen
        }
        data = buf.toByteArray();
        if (hasSavedData) {
          // Record 1 already holds the index, so it is overwritten in place.
          writeRecord(0, 1, data, data.length);
        } else {
          addRecord(0, data, data.length);
        }
      }
    }
  }

  private void storeBytes(String key, byte[] value, int length) {
    load();
    synchronized (this) {
      Token token = (Token) entries.get(key);
      if (token==null) {
        token = new Token(key);
        entries.put(key, token);
      }

      // Remembers the store where the overwrite failed so the search below skips it.
      int startMax = -1;

      // check if a record already exists
      if (token.endOffset > 0) {
        startMax = token.startOffset;
        if (writeRecord(token.startOffset, token.endOffset, value, length)) {
          // hurray! stored as an overwrite
          return;
        } else {
          // overwriting the record failed - delete it
          deleteRecord(token.startOffset, token.endOffset);
          // The search for a new slot restarts at store 0.
          token.startOffset = 0;
        }
      }

      // store to first free index
      for (; token.startOffset<32; token.startOffset++) {
        if (token.startOffset != startMax
          && (token.startOffset >= full.length || !full[token.startOffset]))
        {
            if ((token.endOffset = addRecord(token.startOffset, value, length)) > 0) {
              // hurray!
              break;
            }
            else if (getRecordCount(token.startOffset)==0) {
              // got error while writing to empty store
              // something is wrong with the device/recordstore
              return;
            }
        }
      }
      scheduleSave();
    }
  }

  /**
   * Stores the specified data and associates it with the specified key. If
   * another entry exists with the specified key, it is overridden.
   *
   * @param key the key to identify the entry
   * @param value
   */
  public final void putBytes(String key, byte[] value) {
    // A null value fails on value.length. putBuffer and putValue skip null instead.
    storeBytes(key, value, value.length);
  }

  /**
   * Stores the specified data and associates it with the specified key. If
   * another entry exists with the specified key, it is overridden. If either
   * key or value is <code>null</code>, no entry gets appended.
   *
   * @param key the key to identify the entry
   * @param value
   */
  public final void putBuffer(String key, ByteBuffer value) {
    if (key != null && value != null) {
      // The length from getSize bounds how many bytes of the array are written.
      storeBytes(key, value.toByteArray(), value.getSize());
    }
  }

  /**
   * Stores the specified data and associates it with the specified key. If
   * another entry exists with the specified key, it is overridden. If either
   * key or value is <code>null</code>, no entry gets appended.
   *
   * @param key the key to identify the entry
   * @param value
   */
  public final void putValue(String key, Value2 value) {
    if (key != null && value != null) {
      ByteBuffer buf = value.toBytes();
      storeBytes(key, buf.toByteArray(), buf.getSize());
    }
  }

  /**
   * Removes the entry with the specified key, if it exists. The underlying
   * storage space is freed.
   *
   * @param key
   */
  public final void remove(String key) {
    load();
    synchronized (this) {
      Token e = (Token) entries.remove(key);
      if (e != null) {
        // The record is deleted at once, but the stored index only reflects the removal after the
        // deferred save.
        deleteRecord(e.startOffset, e.endOffset);
        scheduleSave();
      }
    }
  }

  /**
   * Removes all entries that are associated with this cache. Unused resources
   * are freed.
   */
  public final void clearAll() {
    load();
    synchronized (this) {
      entries.clear();
      // Deletes every store file up to maxIndex. Failures, such as a store that does not exist,
      // are ignored.
      for (int i = 0; i <= maxIndex; ++i) {
        try {
          closeStore(i);
          RecordStore.deleteRecordStore(storeName + "." + i);
        } catch (RecordStoreException ex) {
          // ignore
        }
      }
      // a new index in record 1 of the new store 0, as load does for a new cache
      hasSavedData = false;
      // A zero timestamp makes flush write immediately instead of rescheduling.
      lastWriteTime = 0;
      flush();
      hasSavedData = true;
    }
  }

  /**
   * Reset the cache to its initial state.
   */
  public final void reset() {
    synchronized (this) {
      if (pendingSave != null) {
        // flush immediately
        lastWriteTime = 0;
        flush();
      }
      // The next public call reloads the index from storage.
      initialized = false;
      entries.clear();
      for (int i = 0; i <= maxIndex; ++i) {
        closeStore(i);
      }
      maxIndex = 0;
      hasSavedData = false;
      // A job already handed to the timer still calls flush, which returns early while initialized
      // is false.
      pendingSave = null;
    }
  }

  /**
   * Gets the approximate number of bytes that the cache is currently using.
   *
   * @return capacity in bytes
   */
  public final int getSize() {
    int size = 0;
    load();
    // Stores that fail to open add nothing to the total.
    for (int i = 0; i <= maxIndex; ++i) {
      RecordStore store = null;
      try {
        if ((store = openStore(i, true)) != null) {
          size += store.getSize();
        }
      } catch (RecordStoreException ex) {
        // ignore
      }
    }
    return size;
  }

  /**
   * Checks whether the cache contains any value for the specified key.
   *
   * @param key
   * @return boolean true if the cache contains any value for the key, otherwise
   *         false
   */
  public final boolean contains(String key) {
    load();
    synchronized (this) {
      return entries.containsKey(key);
    }
  }

  /**
   * Gets the value for the specified key.
   *
   * @param key
   * @return byte[] the value for the key, or <code>null</code> if the cache
   *         does not contain a value for the key
   */
  public final byte[] getBytes(String key) {
    load();
    synchronized (this) {
      Token e = (Token) entries.get(key);
      if (e != null) {
        // Yields null when the record id is no longer valid, since readRecord swallows that
        // exception.
        return readRecord(e.startOffset, e.endOffset);
      }
    }
    return null;
  }

  /**
   * Opens a new data input stream for the specified key.
   *
   * @param key
   * @return an input stream for the key, or <code>null</code> if the cache
   *         does not contain a value for the key
   */
  public final DataInputStream openStream(String key) {
    byte[] b = getBytes(key);
    return b != null ? new DataInputStream(new ByteArrayInputStream(b)) : null;
  }

  /**
   * Gets the value for the specified key. If the key has not been mapped to an
   * value, or if the mapped value can not be read as a {@link Value2}, this method
   * returns <code>null</code>.
   *
   * @param key
   * @return Value2 the value for the key, or <code>null</code> if the cache
   *         does not contain a value for the key
   */
  public final Value2 getValue(String key) {
    DataInputStream in = null;
    if ((in = openStream(key)) != null) {
      try {
        return Value2.read(in);
      } catch (IOException ioex) {
        CoreUtil.logException(key, ioex);
      }
    }
    return null;
  }

  /**
   * Returns a snapshot of the keys taken under the lock. Later changes to the cache do not affect
   * it.
   */
  public final RingBuffer keys() {
    load();
    RingBuffer rc = new RingBuffer();
    synchronized (this) {
      for (Enumeration en = entries.keys(); en.hasMoreElements(); ) {
        rc.add(en.nextElement());
      }
    }
    return rc;
  }

  private void reportError(int index, RecordStoreException ex) {
    CoreUtil.logError(storeName + "[" + index + "]: " + ex);
    // Dropping the handle makes the next openStore reopen the store.
    closeStore(index);
  }

  private void closeStore(int index) {
    synchronized (this) {
      if (index < stores.length && stores[index] != null) {
        try {
          stores[index].closeRecordStore();
        } catch (RecordStoreException ex) {
          // ignore
        } finally {
          stores[index] = null;
        }
      }
    }
  }

  private RecordStore openStore(int indexOffset, boolean autoCreate) {
    load();
    synchronized (this) {
      if (indexOffset >= stores.length) {
        // Grows past the requested index, so index 5 makes both arrays length 9.
        RecordStore[] newStores = new RecordStore[indexOffset + 4];
        System.arraycopy(stores, 0, newStores, 0, stores.length);
        boolean[] newFull = new boolean[indexOffset + 4];
        System.arraycopy(full, 0, newFull, 0, full.length);
        this.stores = newStores;
        this.full = newFull;
      }
      if (stores[indexOffset] == null) {
        try {
          // Raised before the open, so even a store whose open failed is covered by clearAll and
          // reset.
          maxIndex = Math.max(maxIndex, indexOffset);
          stores[indexOffset] = RecordStore.openRecordStore(storeName + "." + indexOffset, true);
        } catch (RecordStoreException ex) {
          reportError(indexOffset, ex);
        }
      }
      return stores[indexOffset];
    }
  }

  private int getRecordCount(int index) {
    try {
      RecordStore store = openStore(index, true);
      return store == null ? 0 : store.getNumRecords();
    } catch (RecordStoreException ex) {
      reportError(index, ex);
    }
    return 0;
  }

  private void deleteRecord(int indexOffset, int rec) {
    try {
      RecordStore store = openStore(indexOffset, true);
      if (store != null) {
        store.deleteRecord(rec);
        // Deleting a record frees space, so the store may accept new records again.
        full[indexOffset] = false;
      }
    } catch (InvalidRecordIDException ex) {
      // ignore
    } catch (RecordStoreException ex) {
      reportError(indexOffset, ex);
    }
  }

  private byte[] readRecord(int indexOffset, int rec) {
    try {
      RecordStore store = openStore(indexOffset, true);
      if (store != null) {
        return store.getRecord(rec);
      }
    } catch (InvalidRecordIDException ex) {
      // ignore
    } catch (RecordStoreException ex) {
      reportError(indexOffset, ex);
    }
    return null;
  }

  private boolean writeRecord(int indexOffset, int rec, byte[] data, int length) {
    try {
      RecordStore store = openStore(indexOffset, true);
      if (store != null) {
        store.setRecord(rec, data, 0, length);
        return true;
      }
    } catch (InvalidRecordIDException ex) {
      // ignore
    } catch (RecordStoreFullException ex) {
      // flag record full
      full[indexOffset] = true;
      reportError(indexOffset, ex);
    } catch (RecordStoreException ex) {
      reportError(indexOffset, ex);
    }
    return false;
  }

  private int addRecord(int indexOffset, byte[] data, int length) {
    try {
      RecordStore store = openStore(indexOffset, true);
      if (store != null) {
        return store.addRecord(data, 0, length);
      }
    } catch (InvalidRecordIDException ex) {
      // ignore
    } catch (RecordStoreFullException ex) {
      // flag record full
      full[indexOffset] = true;
      reportError(indexOffset, ex);
    } catch (RecordStoreException ex) {
      reportError(indexOffset, ex);
    }
    // 0 signals failure, because RMS record ids start at 1.
    return 0;
  }

  /**
   * Deletes every record store visible to this suite whose name starts with none of the prefixes.
   * An empty prefix array deletes them all.
   */
  public static void deleteStoresExcept(String[] prefixes) {
    String[] stores = null;
    if ((stores = RecordStore.listRecordStores()) != null) {
      for (int i = 0, len = stores.length; i < len; ++i) {
        boolean exclude = false;
        String store = stores[i];
        for (int j = 0, jlen=prefixes.length; j<jlen; ++j) {
          if (store.startsWith(prefixes[j])) {
            exclude = true;
            break;
          }
        }
        if (!exclude) {
          try {
            RecordStore.deleteRecordStore(stores[i]);
          } catch(RecordStoreException ex) {
            // ignore
          }
        }
      }
    }
  }

  public static int getTotalSize() {
    int size = 0;
    String[] stores = null;
    if ((stores = RecordStore.listRecordStores()) != null) {
      for (int i = 0, len = stores.length; i < len; ++i) {
        try {
          RecordStore store = null;
          // Opened without creating and closed right after reading its size, so the handles cached
          // in instances are left alone.
          if ((store = RecordStore.openRecordStore(stores[i], false)) != null) {
            size += store.getSize();
            store.closeRecordStore();
          }
        } catch (RecordStoreException ex) {
          // ignore
        }
      }
    }
    return size;
  }
}
