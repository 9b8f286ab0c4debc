/**
 * A player or the ball of a match; x is its kind (0 the human player).
 */
public class Actor extends Sprite {
    int x;
}
