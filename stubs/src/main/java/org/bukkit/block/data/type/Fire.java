// Stand-in for the Paper server and its API: fire data with its age.
package org.bukkit.block.data.type;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public class Fire extends BlockData {

    private int age;

    public Fire(Material material) {
        super(material);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getMaximumAge() {
        return 15;
    }
}
