// Stand-in for the Paper server: a world is only a name here.
package standin;

import org.bukkit.World;

public record StandInWorld(String name) implements World {

    @Override
    public String getName() {
        return name;
    }
}
