package app.holder;

public class Slot {
    public int start;
    public int end;
    public boolean active;
    public int weight;

    /**
     * The three-argument form always leaves the slot inactive and stores activity as weight.
     */
    public Slot(int start, int end, int activity) {
        this(start, end, false, activity);
    }

    public Slot(int start, int end, boolean active, int activity) {
        this.start = start;
        this.end = end;
        this.active = active;
        this.weight = activity;
    }
}
