/**
 * Constant tables for the game, which an interface holds as implicitly public static final fields.
 * catchScores is indexed by falling-item type 0..9, and GameScene adds its entry to the score on a
 * catch. spriteSizes entries 0 and 3 match the clip sizes that GameScene uses to paint item types
 * 0 and 3. colorAlpha holds {color, alpha} pairs of the same form as BitmapFont frames.
 */
public interface GameData
{
  static String[] menuItems =
  {
    /* 00-03 */ "Продолжить", "Новая игра", "Помощь", "Выход"
  };

  static int[][] shipOffsets =
  {
    /* 00-30 */ {17, 6}, {17, 5}, {17, 4}, {16, 4},
    {16, 4}, {16, 3}, {15, 3}, {14, 3},
    {14, 2}, {13, 2}, {12, 2}, {11, 2},
    {10, 2}, {9, 2}, {8, 2}, {8, 2},
    {8, 2}, {7, 2}, {7, 3}, {7, 4},
    {6, 3}, {7, 2}, {6, 3}, {6, 4},
    {6, 4}, {5, 4}, {6, 4}, {6, 5},
    {6, 5}, {5, 6}, {5, 6}
  };

  static int[] cosTable =
  {
    /* 00-18 */ 65536, 65286, 64540, 63302, 61583, 59395, 56755, 53683, 50203, 46340, 42125, 37589, 32768, 27696, 22414, 16961, 11380, 5711, 0
  };

  static int[][] colorAlpha =
  {
    /* 00-01 */ {0x00000000, 0x000000ff}, {0x00ffffff, 0x000000ff}
  };

  static int[][] spriteSizes =
  {
    /* 00-09 */ {28, 22}, {16, 13}, {21, 17}, {44, 23}, {24, 13}, {31, 17}, {21, 33}, {21, 33}, {27, 22}, {25, 27}
  };

  static int[] catchScores =
  {
    /* 00-09 */ 5, 2, 3, -5, -2, -3, -1, 1, 0, 0
  };

  static int pullScores[] =
  {
    -5, -2, -3, 5, 2, 3, 1, -1, 0, 0
  };

  static int pullSpeeds[] =
  {
    2, 4, 3, 2, 4, 3, 3, 3, 1, 2
  };
}
