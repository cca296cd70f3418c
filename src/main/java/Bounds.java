/**
 * Axis-aligned rectangle: corner x,y plus width and height, used as a movement path.
 */
public final class Bounds {
	int x,y;
	int width;
	int height;
}
