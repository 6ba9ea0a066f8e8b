package unnamed;

public final class Closure extends Job {
   public int[] intValues;
   public long[] longValues;
   public Object[] objectValues;

   public Closure(Script script, int entry, int argCount) {
      super(script, null, entry, argCount);
   }

   // creates a new closure that shares this closure's arrays
   public final Closure newClosure(int entry, int argCount) {
      Closure closure;

      closure= new Closure(this.script, entry, argCount);
      closure.intValues= this.intValues;
      closure.longValues= this.longValues;
      closure.objectValues= this.objectValues;
      return closure;
   }
}
