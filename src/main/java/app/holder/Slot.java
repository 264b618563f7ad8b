package app.holder;

public class Slot {
    public int start;
    public int end;
    public boolean active;
    public int weight;

    /**
     * The three-argument form always leaves the slot inactive and keeps weight as given.
     */
    public Slot(int start, int end, int weight) {
        this(start, end, false, weight);
    }

    public Slot(int start, int end, boolean active, int weight) {
        this.start = start;
        this.end = end;
        this.active = active;
        this.weight = weight;
    }
}
