// Stand-in for the Paper server and its API: a bee with its anger in ticks.
package org.bukkit.entity;

public class Bee extends Mob {

    private int anger;

    public int getAnger() {
        return anger;
    }

    public void setAnger(int anger) {
        this.anger = anger;
    }
}
