package unnamed;

/**
 * Play balance read by the key handling: the MP scale of skill costs and the walking speed.
 */
public final class Balance {

    /**
     * Skill costs are percentages of this: the hero's max MP (stat 3), or the base max MP
     * before the hero exists. At 100 the costs are 30, 45 and 100.
     */
    public static int skillCostBase() {
        if (null != Game.player && Game.player.getStat((byte) 3) > 0) {
            return Game.player.getStat((byte) 3);
        }
        return Formula.heroMaxMp();
    }

    /**
     * Walking speed for the hero's base speed (stat 9 at load): at least 1 pixel a frame and
     * less than one tile, so a step can never pass over a blocked tile.
     */
    public static int walkSpeed(int speed) {
        int tileSize = TileMap.tileWidth < TileMap.tileHeight ? TileMap.tileWidth : TileMap.tileHeight;
        if (tileSize > 1 && speed >= tileSize) {
            return tileSize - 1;
        }
        return speed < 1 ? 1 : speed;
    }
}
