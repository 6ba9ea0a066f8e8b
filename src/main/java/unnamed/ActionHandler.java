package unnamed;

public interface ActionHandler {
  
  void handle(Request request, SavedRecord nextRecord);
  
}
