package unnamed;

final class Cell {

    int index;

    int count;

    EventListener target;
    Object data;

    Cell(int index) {
        this.index = index;
    }

}
