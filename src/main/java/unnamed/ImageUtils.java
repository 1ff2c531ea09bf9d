/*
 * Builds MIDP images and draws into a Graphics for the UI: vertical and nested gradients, solid or
 * transparent fills, pixel-by-pixel scaling, and word wrapping to a Font's pixel widths. Gradients
 * come from interpolateColors, whose 8.8 fixed-point channel stepping createGradientImage repeats
 * inline. wrapText splits on newlines and passes overlong lines to wrapLine, which appends the
 * pieces to the caller's Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {
    /**
     * height must be at least 2: the step divides by height - 1, so a height of 1 throws
     * ArithmeticException.
     */
    public static Image createGradientImage(int width, int height, int fromColor, int toColor, int bands) {
        Image image = Image.createImage(width, height);
        int[] colors = new int[height];
        int x = 0;
        int y = 0;
        Graphics graphics = image.getGraphics();

        int a1 = fromColor >>> 24;
        int r1 = fromColor >>> 16 & 0xFF;
        int g1 = fromColor >>> 8 & 0xFF;
        int b1 = fromColor & 0xFF;
        int a2 = toColor >>> 24;
        int r2 = toColor >>> 16 & 0xFF;
        int g2 = toColor >>> 8 & 0xFF;
        int b2 = toColor & 0xFF;
        // Steps carry 8 fractional bits: black to white over 256 rows gives (255 << 8) / 255 =
        // 256, one shade per row.
        int stepA = (a2 - a1 << 8) / (height - 1);
        int stepR = (r2 - r1 << 8) / (height - 1);
        int stepG = (g2 - g1 << 8) / (height - 1);
        int stepB = (b2 - b1 << 8) / (height - 1);
        int accA = a1 << 8;
        int accR = r1 << 8;
        int accG = g1 << 8;
        int accB = b1 << 8;

        colors[0] = fromColor;

        for (int i = 1; i < height; ++i) {
            accA += stepA;
            accR += stepR;
            accG += stepG;
            accB += stepB;
            // Each accumulator's whole part is shifted into its own channel byte of the packed
            // colour.
            colors[i] = accA << 16 & 0xFF000000 | accR << 8 & 0xFF0000 | accG & 0xFF00 | accB >>> 8;
        }

        int i2 = colors.length;
        graphics.setColor(fromColor);

        for (int i = 0; i < i2; ++i) {
            // Rows 0-4 keep fromColor, row i then takes colors[i - 5], and from row 100 on the
            // colour set at row 99 stays.
            if (i >= 5 && i < 100) {
                graphics.setColor(colors[i - 5]);
            }
            graphics.drawLine(x, y, x + width, y);
            ++y;
        }

        return image;
    }

    /**
     * A nonzero alpha byte fills every pixel with color; alpha 0 leaves the array at zero, so the
     * image is fully transparent.
     */
    public static Image createSolidImage(int width, int height, int color) {
        int rgb = color & 0xFFFFFF;
        int[] pixels = new int[width * height];
        int[] pixelsNoAlpha = new int[width * height];

        if ((color & 0xFF000000) != 0) {
            int i = pixelsNoAlpha.length;
            while (--i >= 0) {
                pixelsNoAlpha[i] = rgb;
            }
            for (i = 0; i < width * height; ++i) {
                pixels[i] = color;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Nearest-neighbour scaling: per target pixel the clip is one pixel and the whole source is
     * drawn shifted so source column j * srcWidth / width lands on column j.
     */
    public static Image scaleImage(Image source, int width, int height) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        Image result = Image.createImage(width, height);
        Graphics graphics = result.getGraphics();

        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                graphics.setClip(j, i, 1, 1);
                // Example: srcWidth 100, width 50, j 10 gives dx = -10, putting source column 20
                // at x 10.
                int dx = j - j * srcWidth / width;
                int dy = i - i * srcHeight / height;
                graphics.drawImage(source, dx, dy, Graphics.LEFT | Graphics.TOP);
            }
        }

        System.gc();
        return result;
    }

    /**
     * min(width, height) must be at least 6 so that interpolateColors gets two or more steps; a 40
     * x 20 image gets 9 bands.
     */
    public static Image createBandedGradientImage(int width, int height, int fromColor, int toColor) {
        Image image = Image.createImage(width, height);
        int x = 0;
        int y = 0;
        int iterations = (Math.min(width, height) >> 1) - 1;
        int localWidth = width;
        int localHeight = height;
        int[] colors = null;
        int halfWidth = localWidth >> 1;
        int halfHeight = localHeight >> 1;
        colors = interpolateColors(fromColor, toColor, iterations);
        Graphics graphics = image.getGraphics();
        graphics.setColor(toColor);

        for (int i = 0; i < iterations; ++i) {
            graphics.setColor(colors[i]);
            graphics.fillRect(x, y, localWidth, localHeight);
            // Offsets are set after each fill, so the first two bands share the corner; each band
            // is 4 pixels narrower and 2 shorter than the last.
            x = halfWidth * i / iterations;
            y = halfHeight * i / iterations;
            localWidth -= 4;
            localHeight -= 2;
        }
        return image;
    }

    public static void fillGradient(int x, int y, int width, int height, int fromColor, int toColor, int depth, Graphics graphics) {
        int[] colors = null;
        if (height < 2) {
            // interpolateColors needs two steps: a shorter bar (a closing list's scroll thumb) is one colour.
            graphics.setColor(fromColor);
            graphics.fillRect(x, y, width, height);
            return;
        }
        colors = interpolateColors(fromColor, toColor, height);
        int i = 0;

        // Fill i covers the top height - i rows over earlier fills, so row r ends with
        // colors[height - 1 - r]: fromColor at the bottom, toColor at the top.
        for (int m = colors.length; i < m; ++i) {
            graphics.setColor(colors[i]);
            graphics.fillRect(x, y, width, height - i);
        }
    }

    // width limits the first line, height every line after it
    public static Vector wrapText(String text, Font font, int width, int height) {
        // Without a newline, text that fits width comes back as one line; a width or height of
        // zero or less gives an empty Vector.
        boolean flag = true;
        if (width > 0 && height > 0) {
            if(text.indexOf('\n') == -1) {
                flag = false;
            }
            int textWidth = font.stringWidth(text);
            if(textWidth <= width && !flag) {
                Vector vector = new Vector();
                vector.addElement(text);
                return vector;
            } else {
                Vector vector = new Vector();
                if(!flag) {
                    wrapLine(text, font, width, height, vector);
                } else {
                    char chars[] = text.toCharArray();
                    int start = 0;
                    char c = ' ';
                    for(int index = 0; index < chars.length; index++) {
                        c = chars[index];
                        // Pieces end at each newline or at the last character, which is kept only
                        // if it is not a newline.
                        if(c == '\n' || index == chars.length - 1) {
                            String line = null;
                            int size;
                            if(index == chars.length - 1 && c != '\n')  {
                                size = index + 1 - start;
                                line = new String(chars, start, size);
                            } else {
                                size = index - start;
                                line = new String(chars, start, size);
                            }
                            size = font.stringWidth(line);
                            if(size <= width) {
                                vector.addElement(line);
                            } else {
                                wrapLine(line, font, width, height, vector);
                            }
                            start = index + 1;
                            width = height;
                        }
                    }

                    // A trailing newline adds an empty last line, so "ab\n" gives "ab" and "".
                    if(c == '\n') {
                        vector.addElement("");
                    }
                }
                return vector;
            }
        } else {
            return new Vector();
        }
    }

    /**
     * Breaks at the last space or tab that fits; width bounds the first piece, height every later
     * one, and the remainder is always appended.
     */
    private static void wrapLine(String line, Font font, int width, int height, Vector vector) {
        char chars[] = line.toCharArray();
        int start = 0;
        int end = -1;
        int spaceX = 0;
        int charWidth = 0;
        int lineWidth = width;
        int limit = height;
        for(int i = 0; i < chars.length; i++) {
            char c = chars[i];
            charWidth += font.charWidth(c);
            if(c == 10) {
                vector.addElement(new String(chars, start, i - start));
                end = -1;
                start = i + 1;
                charWidth = 0;
                lineWidth = limit;
                i = start;
            }
            else if(charWidth >= lineWidth && i > 0) {
                if(end == -1) {
                    String s = null;
                    i--;
                    if(!(s = new String(chars, start, i - start)).equals(""))
                        vector.addElement(s);
                    start = i;
                    charWidth = 0;
                } else {
                    // At 1 pixel per character and width 5, "ab cdef" overflows at d, emits "ab"
                    // and carries width 2 for "cd".
                    charWidth -= spaceX;
                    vector.addElement(new String(chars, start, end - start));
                    start = end + 1;
                    end = -1;
                }
                lineWidth = limit;
            }
            else if(c == 32 || c == 9) {
                end = i;
                spaceX = charWidth;
            }
        }
        vector.addElement(new String(chars, start, chars.length - start));
    }
    /**
     * steps must be at least 2: a value of 1 divides by zero and 0 fails on the first store.
     */
    public static int[] interpolateColors(int fromColor, int toColor, int steps) {
        int gradientColors[] = new int[steps];
        int a1 = fromColor >>> 24;
        int r1 = fromColor >>> 16 & 0xFF;
        int g1 = fromColor >>> 8 & 0xFF;
        int b1 = fromColor & 0xFF;
        int a2 = toColor >>> 24;
        int r2 = toColor >>> 16 & 0xFF;
        int g2 = toColor >>> 8 & 0xFF;
        int b2 = toColor & 0xFF;
        int stepA = (a2 - a1 << 8) / (steps - 1);
        int stepR = (r2 - r1 << 8) / (steps - 1);
        int stepG = (g2 - g1 << 8) / (steps - 1);
        int stepB = (b2 - b1 << 8) / (steps - 1);
        int accA = a1 << 8;
        int accR = r1 << 8;
        int accG = g1 << 8;
        int accB = b1 << 8;

        gradientColors[0] = fromColor;

        // Black to blue over 3 steps gives blue 0x00, 0x7F, 0xFF; over 100 steps the step
        // truncates to 65280 / 99 = 659, so the last entry is 254, not 255.
        for (int i = 1; i < steps; ++i) {
            accA += stepA;
            accR += stepR;
            accG += stepG;
            accB += stepB;
            gradientColors[i] = accA << 16 & 0xFF000000 | accR << 8 & 0xFF0000 | accG & 0xFF00 | accB >>> 8;
        }
        return gradientColors;
    }
}
