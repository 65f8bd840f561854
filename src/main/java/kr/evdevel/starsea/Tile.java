package kr.evdevel.starsea;

/** One tile of a board; id is its index in Board.tiles. */
final class Tile {
    final int id;
    int x, y, z, face;
    boolean removed;

    Tile(int id, int x, int y, int z, int face) {
        this.id = id; this.x = x; this.y = y; this.z = z; this.face = face;
    }
}
