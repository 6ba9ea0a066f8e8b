package unnamed;

public final class ArraySlice extends Job {
   public int[] intValues;
   public long[] longValues;
   public Object[] objectValues;

   public ArraySlice(Script parent, int count, int level) {
      super(parent, null, count, level);
   }

   // creates a new slice that shares this slice's arrays
   public final ArraySlice newCommand(int items, int level) {
      ArraySlice newTask;

      newTask= new ArraySlice(this.sink, items, level);
      newTask.intValues= this.intValues;
      newTask.longValues= this.longValues;
      newTask.objectValues= this.objectValues;
      return newTask;
   }
}
