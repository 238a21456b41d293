// ColorGradient -- RGB color gradient stepper: advances from start to
// end over N steps with float per channel, fills interpolated gradient
// arrays, and packs/unpacks 0xRRGGBB values.
public final class ColorGradient {
	private int endRgb;
    /**
     * Channels are kept as floats so repeated steps do not build up rounding error; they are
     * rounded only in nextColor.
     */
    private float red;
    private float blue;
    private float green;
    private int startRgb;
    /**
     * Increments set by computeSteps; zero when the gradient has one step or fewer.
     */
    private float stepRed;
    private float stepBlue;
    private float stepGreen;

    public ColorGradient(int rgbStart, int rgbEnd, int steps) {
    	startRgb = rgbStart;
    	endRgb = rgbEnd;
        reset();
    	computeSteps(steps);
    }
	
	/**
	 * Rounds each channel half up without advancing; call step() to move to the next color.
	 */
	final public int nextColor() {
        return packRgb((int)(red+0.5f), (int)(green+0.5f), (int)(blue+0.5f));
	}

	final public void reset() {
        red = redOf(startRgb);
        green = greenOf(startRgb);
        blue = blueOf(startRgb);
	}

	final public void step() {
        red += stepRed;
        green += stepGreen;
        blue += stepBlue;
	}

	final public static boolean fillGradient(int srcRgb, int dstRgb, int steps, int dst[], int offset) {
		ColorGradient g;

		// A zero step count writes nothing and still returns true.
		if ((dst == null) || (offset < 0) || ((offset + steps) > dst.length)) {
			return false;
		}
		g = new ColorGradient(srcRgb, dstRgb, steps);
		for (int k = 0; k < steps; k++) {
			dst[offset+k] = g.nextColor();
			g.step();
		}
		return true;
	}

	final public static boolean fillGradient(int srcRgb, int dstRgb, int steps, int dst[]) {
		return fillGradient(srcRgb, dstRgb, steps, dst, 0);
	}

	final public static int[] createGradient(int srcRgb, int dstRgb, int steps) {
		int dst[] = new int[steps];

		// The array is sized exactly, so the bounds check cannot fail; a negative count throws
		// from the array allocation instead.
		fillGradient(srcRgb, dstRgb, steps, dst);
		return dst;
	}

    final public static int packRgb(int red, int green, int blue) {
        // Expects each channel in 0..255; larger values spill into the neighbouring channel.
        return (red << 16) + (green << 8) + blue;
    }

    final public static int redOf(int rgb) {
        // The mask drops alpha and any sign bits shifted down.
        return (rgb >> 16) & 0xff;
    }

    final public static int greenOf(int rgb) {
        return (rgb >> 8) & 0xff;
    }

    final public static int blueOf(int rgb) {
        return rgb & 0xff;
    }

    private final void computeSteps(int steps) {
        // Divides by steps minus one so the last color lands exactly on the end color: black to
        // 0x0000FF over 3 steps gives a blue increment of 127.5 and blues 0, 128 and 255.
        --steps;
        if (steps > 0) {
            stepRed = ((float)(redOf(endRgb) - redOf(startRgb))) / steps;
            stepGreen = ((float)(greenOf(endRgb) - greenOf(startRgb))) / steps;
            stepBlue = ((float)(blueOf(endRgb) - blueOf(startRgb))) / steps;
        } else {
            stepRed = stepGreen = stepBlue = 0f;
        }
    }
}
