/*
 * Static colour helpers that pack 8-bit channels into one int, convert between RGB and HSV floats
 * in place, and compare float arrays within a small tolerance. rgbToHsv writes hue in degrees,
 * saturation and value into out[0..2], and hsvToRgb reads the same layout, so the two round-trip.
 */
package unnamed;

public class ColorMath {
    float alpha;
    int rgb;

    public ColorMath(int rgb, float a) {
        this.rgb = rgb;
        this.alpha = a;
    }

    public ColorMath() {

    }

    /**
     * Each channel is masked to its low 8 bits before shifting, so 300 becomes 44 rather than
     * spilling into the next channel.
     */
    public static int packRgb(int r, int g, int b) {
        r = r & 0xff;
        g = g & 0xff;
        b = b & 0xff;
        return r << 16 | g << 8 | b;
    }

    public static void rgbToHsv(float r, float g, float b, float[] out) {
        final float MIN_COLOR = 0.0F;
        final float MAX_COLOR = 1.0F;

        // Inputs are clamped to 0..1, so out-of-range channels cannot push value or saturation
        // outside that range.
        final float redClamped = Math.min(Math.max(r, MIN_COLOR), MAX_COLOR);
        final float greenClamped = Math.min(Math.max(g, MIN_COLOR), MAX_COLOR);
        final float blueClamped = Math.min(Math.max(b, MIN_COLOR), MAX_COLOR);
        final float maxValue = Math.max(redClamped, Math.max(greenClamped, blueClamped));
        final float minValue = Math.min(redClamped, Math.min(greenClamped, blueClamped));
        final float difference = maxValue - minValue;

        out[2] = maxValue;

        // Pure black has no defined hue, so hue becomes NaN; greys with zero difference get hue 0
        // instead.
        if (maxValue > 0.0F) {
            out[1] = difference / maxValue;

            if (difference > 0.0F) {
                if (redClamped == maxValue) {
                    out[0] = (greenClamped - blueClamped) / difference;
                } else if (greenClamped == maxValue) {
                    out[0] = 2.0F + (blueClamped - redClamped) / difference;
                } else {
                    out[0] = 4.0F + (redClamped - greenClamped) / difference;
                }

                // Sector offsets 0, 2 and 4 become 60-degree steps. For r=1, g=0.5, b=0 the red
                // branch gives 0.5, so the hue is 30.
                out[0] *= 60.0F;

                // The red branch goes negative when blue exceeds green, so it is wrapped into
                // 0..360.
                if (out[0] < 0.0F) {
                    out[0] += 360.0F;
                }
            } else {
                out[0] = 0.0F;
            }
        } else {
            out[1] = 0.0F;
            out[0] = Float.NaN;
        }
    }

    public static void hsvToRgb(float[] hsv, float[] rgb) {
        float redComponent;
        float greenComponent;
        float blueComponent;

        // With no saturation the result is grey at the value level, except that a NaN hue, which
        // rgbToHsv writes for black, gives 0.
        if (hsv[1] <= 0.0F) {
            if (Float.isNaN(hsv[0])) {
                blueComponent = greenComponent = redComponent = 0.0F;
            } else {
                blueComponent = greenComponent = redComponent = hsv[2];
            }
        } else {
            float a;

            if ((a = hsv[0]) >= 360.0F) {
                a = 0.0F;
            }

            final int sector;
            // sector is the whole 60-degree slice and fraction is the position inside it. Hue 30
            // gives sector 0 and fraction 0.5, so with s=1 and v=1 red is 1, green (c) is 0.5 and
            // blue (a) is 0.
            final float fraction = (a /= 60.0F) - (sector = (int) a);

            a = hsv[2] * (1.0F - hsv[1]);
            final float b = hsv[2] * (1.0F - hsv[1] * fraction);
            final float c = hsv[2] * (1.0F - hsv[1] * (1.0F - fraction));

            switch (sector) {
                case 0:
                    redComponent = hsv[2];
                    greenComponent = c;
                    blueComponent = a;
                    break;
                case 1:
                    redComponent = b;
                    greenComponent = hsv[2];
                    blueComponent = a;
                    break;
                case 2:
                    redComponent = a;
                    greenComponent = hsv[2];
                    blueComponent = c;
                    break;
                case 3:
                    redComponent = a;
                    greenComponent = b;
                    blueComponent = hsv[2];
                    break;
                case 4:
                    redComponent = c;
                    greenComponent = a;
                    blueComponent = hsv[2];
                    break;
                // Covers sector 5, hues from 300 up to 360; a hue of 360 itself was already mapped
                // to 0.
                default:
                    redComponent = hsv[2];
                    greenComponent = a;
                    blueComponent = b;
                    break;
            }
        }

        rgb[0] = redComponent;
        rgb[1] = greenComponent;
        rgb[2] = blueComponent;
    }

    /**
     * Compares only as many entries as a holds, so b must be at least that long.
     */
    public static boolean sameColor(float[] a, float[] b) {
        for (int i = 0; i < a.length; ++i) {
            if (Math.abs(a[i] - b[i]) > 5.000000237487257E-7D) {
                return false;
            }
        }
        return true;
    }
}
