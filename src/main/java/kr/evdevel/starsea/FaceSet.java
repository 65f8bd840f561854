package kr.evdevel.starsea;

/** Faces 34 to 37 are the flowers and 38 to 41 the seasons; each group pairs within itself. */
final class FaceSet {
    private FaceSet() { }

    /** The group a face pairs with: the face itself, or the first face of its bonus group. */
    static int group(int face) { return face >= 38 ? 38 : face >= 34 ? 34 : face; }

    static boolean matches(int a, int b) { return group(a) == group(b); }
}
