package kr.evdevel.starsea;

/**
 * The four difficulties; the ordinal indexes the names 쉬움, 보통, 어려움, 매우 어려움 and the size
 * tables of StageLayout and LayoutGenerator. Tile counts are even.
 */
enum Difficulty {
    BEGINNER(36, 52, 2, 480, 5, 3, false),
    INTERMEDIATE(64, 80, 3, 600, 4, 3, true),
    ADVANCED(100, 116, 3, 780, 3, 2, true),
    EXPERT(120, 136, 4, 960, 3, 2, true);

    final int minTiles, maxTiles, maxLayers, totalSeconds, hints, shuffles;
    /** Bonus boards add a pair of flowers and a pair of seasons twice over. */
    final boolean bonus;

    Difficulty(int minTiles, int maxTiles, int maxLayers, int totalSeconds, int hints, int shuffles, boolean bonus) {
        this.minTiles = minTiles; this.maxTiles = maxTiles; this.maxLayers = maxLayers;
        this.totalSeconds = totalSeconds; this.hints = hints; this.shuffles = shuffles; this.bonus = bonus;
    }
}
