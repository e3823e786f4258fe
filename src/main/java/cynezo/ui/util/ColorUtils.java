/*
 * Converts JavaFX colours to display strings and parses colour strings back into colours, using
 * immutable lookup tables built once when the class is initialised. Formatting tries a custom
 * highlight name, then a standard colour name, then a hex string for opaque colours or an rgba
 * string otherwise. Parsing tries the highlight names case-insensitively, then an hsp(hue,
 * saturation, perceivedBrightness) string, then JavaFX's own colour syntax. An hsp colour is built
 * by converting to RGB through the HSL formula, then scaling the channels so the weighted
 * brightness hits the target. Channels that would pass 1 are locked at 1, one at a time, across a
 * chain of helper methods.
 */
package cynezo.ui.util;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;

public class ColorUtils {

    /**
     * Keys are matched by Color equality, which compares component values, so any colour built
     * with the same RGBA values finds its name. Map.ofEntries rejects duplicate keys when the
     * class is initialised, so adding a constant whose value equals one already listed would make
     * the class fail to load.
     */
    private static final Map<Color, String> COLOR_NAMES = Map.ofEntries(
            Map.entry(Color.ALICEBLUE, "AliceBlue"),
            Map.entry(Color.ANTIQUEWHITE, "AntiqueWhite"),
            Map.entry(Color.AQUAMARINE, "Aquamarine"),
            Map.entry(Color.AZURE, "Azure"),
            Map.entry(Color.BEIGE, "Beige"),
            Map.entry(Color.BISQUE, "Bisque"),
            Map.entry(Color.BLACK, "Black"),
            Map.entry(Color.BLANCHEDALMOND, "BlanchedAlmond"),
            Map.entry(Color.BLUE, "Blue"),
            Map.entry(Color.BLUEVIOLET, "BlueViolet"),
            Map.entry(Color.BROWN, "Brown"),
            Map.entry(Color.BURLYWOOD, "BurlyWood"),
            Map.entry(Color.CADETBLUE, "CadetBlue"),
            Map.entry(Color.CHARTREUSE, "Chartreuse"),
            Map.entry(Color.CHOCOLATE, "Chocolate"),
            Map.entry(Color.CORAL, "Coral"),
            Map.entry(Color.CORNFLOWERBLUE, "CornflowerBlue"),
            Map.entry(Color.CORNSILK, "Cornsilk"),
            Map.entry(Color.CRIMSON, "Crimson"),
            Map.entry(Color.CYAN, "Cyan"),
            Map.entry(Color.DARKBLUE, "DarkBlue"),
            Map.entry(Color.DARKCYAN, "DarkCyan"),
            Map.entry(Color.DARKGOLDENROD, "DarkGoldenrod"),
            Map.entry(Color.DARKGRAY, "DarkGray"),
            Map.entry(Color.DARKGREEN, "DarkGreen"),
            Map.entry(Color.DARKKHAKI, "DarkKhaki"),
            Map.entry(Color.DARKMAGENTA, "DarkMagenta"),
            Map.entry(Color.DARKOLIVEGREEN, "DarkOliveGreen"),
            Map.entry(Color.DARKORANGE, "DarkOrange"),
            Map.entry(Color.DARKORCHID, "DarkOrchid"),
            Map.entry(Color.DARKRED, "DarkRed"),
            Map.entry(Color.DARKSALMON, "DarkSalmon"),
            Map.entry(Color.DARKSEAGREEN, "DarkSeaGreen"),
            Map.entry(Color.DARKSLATEBLUE, "DarkSlateBlue"),
            Map.entry(Color.DARKSLATEGRAY, "DarkSlateGray"),
            Map.entry(Color.DARKTURQUOISE, "DarkTurquoise"),
            Map.entry(Color.DARKVIOLET, "DarkViolet"),
            Map.entry(Color.DEEPPINK, "DeepPink"),
            Map.entry(Color.DEEPSKYBLUE, "DeepSkyBlue"),
            Map.entry(Color.DIMGRAY, "DimGray"),
            Map.entry(Color.DODGERBLUE, "DodgerBlue"),
            Map.entry(Color.FIREBRICK, "Firebrick"),
            Map.entry(Color.FLORALWHITE, "FloralWhite"),
            Map.entry(Color.FORESTGREEN, "ForestGreen"),
            Map.entry(Color.GAINSBORO, "Gainsboro"),
            Map.entry(Color.GHOSTWHITE, "GhostWhite"),
            Map.entry(Color.GOLD, "Gold"),
            Map.entry(Color.GOLDENROD, "Goldenrod"),
            Map.entry(Color.GRAY, "Gray"),
            Map.entry(Color.GREEN, "Green"),
            Map.entry(Color.GREENYELLOW, "GreenYellow"),
            Map.entry(Color.HONEYDEW, "Honeydew"),
            Map.entry(Color.HOTPINK, "HotPink"),
            Map.entry(Color.INDIANRED, "IndianRed"),
            Map.entry(Color.INDIGO, "Indigo"),
            Map.entry(Color.IVORY, "Ivory"),
            Map.entry(Color.KHAKI, "Khaki"),
            Map.entry(Color.LAVENDER, "Lavender"),
            Map.entry(Color.LAVENDERBLUSH, "LavenderBlush"),
            Map.entry(Color.LAWNGREEN, "LawnGreen"),
            Map.entry(Color.LEMONCHIFFON, "LemonChiffon"),
            Map.entry(Color.LIGHTBLUE, "LightBlue"),
            Map.entry(Color.LIGHTCORAL, "LightCoral"),
            Map.entry(Color.LIGHTCYAN, "LightCyan"),
            Map.entry(Color.LIGHTGOLDENRODYELLOW, "LightGoldenrodYellow"),
            Map.entry(Color.LIGHTGRAY, "LightGray"),
            Map.entry(Color.LIGHTGREEN, "LightGreen"),
            Map.entry(Color.LIGHTPINK, "LightPink"),
            Map.entry(Color.LIGHTSALMON, "LightSalmon"),
            Map.entry(Color.LIGHTSEAGREEN, "LightSeaGreen"),
            Map.entry(Color.LIGHTSKYBLUE, "LightSkyBlue"),
            Map.entry(Color.LIGHTSLATEGRAY, "LightSlateGray"),
            Map.entry(Color.LIGHTSTEELBLUE, "LightSteelBlue"),
            Map.entry(Color.LIGHTYELLOW, "LightYellow"),
            Map.entry(Color.LIME, "Lime"),
            Map.entry(Color.LIMEGREEN, "LimeGreen"),
            Map.entry(Color.LINEN, "Linen"),
            Map.entry(Color.MAGENTA, "Magenta"),
            Map.entry(Color.MAROON, "Maroon"),
            Map.entry(Color.MEDIUMAQUAMARINE, "MediumAquamarine"),
            Map.entry(Color.MEDIUMBLUE, "MediumBlue"),
            Map.entry(Color.MEDIUMORCHID, "MediumOrchid"),
            Map.entry(Color.MEDIUMPURPLE, "MediumPurple"),
            Map.entry(Color.MEDIUMSEAGREEN, "MediumSeaGreen"),
            Map.entry(Color.MEDIUMSLATEBLUE, "MediumSlateBlue"),
            Map.entry(Color.MEDIUMSPRINGGREEN, "MediumSpringGreen"),
            Map.entry(Color.MEDIUMTURQUOISE, "MediumTurquoise"),
            Map.entry(Color.MEDIUMVIOLETRED, "MediumVioletRed"),
            Map.entry(Color.MIDNIGHTBLUE, "MidnightBlue"),
            Map.entry(Color.MINTCREAM, "MintCream"),
            Map.entry(Color.MISTYROSE, "MistyRose"),
            Map.entry(Color.MOCCASIN, "Moccasin"),
            Map.entry(Color.NAVAJOWHITE, "NavajoWhite"),
            Map.entry(Color.NAVY, "Navy"),
            Map.entry(Color.OLDLACE, "OldLace"),
            Map.entry(Color.OLIVE, "Olive"),
            Map.entry(Color.OLIVEDRAB, "OliveDrab"),
            Map.entry(Color.ORANGE, "Orange"),
            Map.entry(Color.ORANGERED, "OrangeRed"),
            Map.entry(Color.ORCHID, "Orchid"),
            Map.entry(Color.PALEGOLDENROD, "PaleGoldenrod"),
            Map.entry(Color.PALEGREEN, "PaleGreen"),
            Map.entry(Color.PALETURQUOISE, "PaleTurquoise"),
            Map.entry(Color.PALEVIOLETRED, "PaleVioletRed"),
            Map.entry(Color.PAPAYAWHIP, "PapayaWhip"),
            Map.entry(Color.PEACHPUFF, "PeachPuff"),
            Map.entry(Color.PERU, "Peru"),
            Map.entry(Color.PINK, "Pink"),
            Map.entry(Color.PLUM, "Plum"),
            Map.entry(Color.POWDERBLUE, "PowderBlue"),
            Map.entry(Color.PURPLE, "Purple"),
            Map.entry(Color.RED, "Red"),
            Map.entry(Color.ROSYBROWN, "RosyBrown"),
            Map.entry(Color.ROYALBLUE, "RoyalBlue"),
            Map.entry(Color.SADDLEBROWN, "SaddleBrown"),
            Map.entry(Color.SALMON, "Salmon"),
            Map.entry(Color.SANDYBROWN, "SandyBrown"),
            Map.entry(Color.SEAGREEN, "SeaGreen"),
            Map.entry(Color.SEASHELL, "Seashell"),
            Map.entry(Color.SIENNA, "Sienna"),
            Map.entry(Color.SILVER, "Silver"),
            Map.entry(Color.SKYBLUE, "SkyBlue"),
            Map.entry(Color.SLATEBLUE, "SlateBlue"),
            Map.entry(Color.SLATEGRAY, "SlateGray"),
            Map.entry(Color.SNOW, "Snow"),
            Map.entry(Color.SPRINGGREEN, "SpringGreen"),
            Map.entry(Color.STEELBLUE, "SteelBlue"),
            Map.entry(Color.TAN, "Tan"),
            Map.entry(Color.TEAL, "Teal"),
            Map.entry(Color.THISTLE, "Thistle"),
            Map.entry(Color.TOMATO, "Tomato"),
            Map.entry(Color.TRANSPARENT, "Transparent"),
            Map.entry(Color.TURQUOISE, "Turquoise"),
            Map.entry(Color.VIOLET, "Violet"),
            Map.entry(Color.WHEAT, "Wheat"),
            Map.entry(Color.WHITE, "White"),
            Map.entry(Color.WHITESMOKE, "WhiteSmoke"),
            Map.entry(Color.YELLOW, "Yellow"),
            Map.entry(Color.YELLOWGREEN, "YellowGreen")
    );

    /**
     * GrayHighlight and GreyHighlight map to equal colours, so both spellings parse to the same
     * value.
     */
    private static final Map<String, Color> CUSTOM_NAME_COLORS = Map.of(
            "RedHighlight", Color.hsb(0, 0.44, 1),
            "OrangeHighlight", Color.hsb(39, 0.7, 1),
            "GreenHighlight", Color.hsb(120, 0.42, 0.94),
            "BlueHighlight", Color.hsb(200, 0.45, 1),
            "PurpleHighlight", Color.hsb(260, 0.37, 1),
            "GrayHighlight", Color.hsb(0, 0, 0.75),
            "GreyHighlight", Color.hsb(0, 0, 0.75)
    );

    /**
     * Lower-cased copy used by parseColor, so "redhighlight" and "REDHIGHLIGHT" both match.
     * Collectors.toMap would throw if two names differed only in case.
     */
    private static final Map<String, Color> CASE_INSENSITIVE_CUSTOM_NAME_COLORS =
            CUSTOM_NAME_COLORS.entrySet().stream()
                    .collect(Collectors.toMap(
                            entry -> entry.getKey().toLowerCase(Locale.ROOT),
                            Map.Entry::getValue
                    ));

    /**
     * Reverse table for formatting. The merge function is required because the Gray and Grey
     * highlights are equal keys; the name kept is whichever Map.of iterates first, and that order
     * is not specified.
     */
    private static final Map<Color, String> CUSTOM_COLOR_NAMES =
            CUSTOM_NAME_COLORS.entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getValue,
                            Map.Entry::getKey,
                            (firstValue, secondValue) -> firstValue
                    ));

    public static String toCustomNameHexOrRgbaString(Color color) {
        // A highlight name wins over any standard name or hex form for the same value.
        String name = CUSTOM_COLOR_NAMES.get(color);

        if (name == null) {
            return toNameHexOrRgbaString(color);
        } else {
            return name;
        }
    }

    public static String toNameHexOrRgbaString(Color color) {
        // Any alpha-zero colour, whatever its RGB, is named Transparent rather than written as
        // rgba(r, g, b, 0.000).
        if (color.getOpacity() == 0.0) {
            // Every fully transparent colour is named Transparent
            color = Color.TRANSPARENT;
        }

        // Example: Color.rgb(255, 0, 0) yields "Red", and Color.rgb(255, 0, 0, 0.5) has no entry
        // and is not opaque, so it yields "rgba(255, 0, 0, 0.500)".
        String name = COLOR_NAMES.get(color);

        if (name == null) {
            if (color.isOpaque()) {
                name = toHexString(color);
            } else {
                name = toRgbaString(color);
            }
        }

        return name;
    }

    public static String toHexString(Color color) {
        // Hex output has no alpha digits, so a translucent colour is rejected here instead of
        // losing its opacity silently.
        if (!color.isOpaque()) {
            throw new IllegalArgumentException("Color is not opaque: " + color);
        }

        // Channels are rounded, not truncated: a red of 0.5 gives 127.5, rounds to 128 and prints
        // as "80".
        int r = (int) Math.round(color.getRed() * 255);
        int g = (int) Math.round(color.getGreen() * 255);
        int b = (int) Math.round(color.getBlue() * 255);

        return String.format("#%02X%02X%02X", r, g, b);
    }

    public static String toRgbaString(Color color) {
        int r = (int) Math.round(color.getRed() * 255);
        int g = (int) Math.round(color.getGreen() * 255);
        int b = (int) Math.round(color.getBlue() * 255);

        // Opacity keeps three decimals and uses Locale.US, so the separator is always a point even
        // where the default locale writes a comma.
        return "rgba("
                + r + ", "
                + g + ", "
                + b + ", "
                + String.format(Locale.US, "%.3f", color.getOpacity())
                + ")";
    }

    /**
     * Returns an 'rgba' css string representing the colour of the supplied css colour string
     */
    public static String toRgbaString(String colorString) {
        // Any string parseColor accepts works here, including highlight names and hsp strings; a
        // string it cannot parse throws IllegalArgumentException before any formatting.
        Color color = parseColor(colorString);

        int r = (int) Math.round(color.getRed() * 255);
        int g = (int) Math.round(color.getGreen() * 255);
        int b = (int) Math.round(color.getBlue() * 255);

        return "rgba("
                + r + ", "
                + g + ", "
                + b + ", "
                + String.format(Locale.US, "%.3f", color.getOpacity())
                + ")";
    }

    public static boolean isValidColorString(String colorString) {
        // Only IllegalArgumentException counts as invalid; a null string makes parseColor throw
        // NullPointerException, which is not caught here.
        try {
            parseColor(colorString);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static Color parseColor(String colorString) throws NullPointerException {
        // Highlight names are checked first, so they take precedence over anything the later
        // parsers would accept for the same text.
        Color color = CASE_INSENSITIVE_CUSTOM_NAME_COLORS.get(
                colorString.toLowerCase(Locale.ROOT)
        );

        if (color != null) {
            return color;
        }

        try {
            // A string that is not in hsp form makes parseHspString throw, which only means the
            // next parser is tried.
            return parseHspString(colorString);
        } catch (IllegalArgumentException e1) {
            // do nothing -- it's an "invalid" hsp string
        }

        // Color.valueOf's IllegalArgumentException for unrecognised text is not caught and reaches
        // the caller.
        try {
            // Handles standard JavaFX color strings
            return Color.valueOf(colorString);
        } catch (NullPointerException e2) {
            throw new IllegalArgumentException(e2);
        }
    }

    public static Color parseRgbaString(String rgbaString) {
        // The three channels must be unsigned integers, while alpha may be an integer or a decimal
        // with digits after the point, such as "1", "0.5" or ".5". Because matching ignores case,
        // "RGBA( 10 , 20, 30, .5 )" is accepted.
        Matcher matcher = Pattern.compile(
                "rgba\\s*\\(" +
                        "\\s*([0-9]+)\\s*,\\s*([0-9]+)\\s*,\\s*([0-9]+)\\s*,\\s*([0-9]+|[0-9]*\\.[0-9]+)\\s*" +
                        "\\)",
                Pattern.CASE_INSENSITIVE
        ).matcher(rgbaString);

        if (matcher.matches()) {
            // The pattern bounds only the format, not the range, so a channel above 255 or an
            // alpha above 1 makes Color.rgb throw IllegalArgumentException.
            return Color.rgb(
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3)),
                    Double.parseDouble(matcher.group(4))
            );
        } else {
            throw new IllegalArgumentException("Expected rgba color string but received \""
                    + rgbaString
                    + "\".");
        }
    }

    // Parses a "perceived brightness" string such as hsp(44, 0.55, 0.66)
    // The brightness formula is: P = sqrt( R² .241 + G² .691 + B² .068 )
    public static Color parseHspString(String hspString) {
        // All three numbers must be non-negative integers or decimals. A minus sign fails the
        // match, so negative hues never reach hspColor from here.
        Matcher matcher = Pattern.compile(
                "hsp\\s*\\(" +
                        "\\s*([0-9]+|[0-9]*\\.[0-9]+)\\s*," +
                        "\\s*([0-9]+|[0-9]*\\.[0-9]+)\\s*," +
                        "\\s*([0-9]+|[0-9]*\\.[0-9]+)\\s*" +
                        "\\)",
                Pattern.CASE_INSENSITIVE
        ).matcher(hspString);

        if (matcher.matches()) {
            return hspColor(
                    Double.parseDouble(matcher.group(1)),
                    Double.parseDouble(matcher.group(2)),
                    Double.parseDouble(matcher.group(3))
            );
        } else {
            throw new IllegalArgumentException("Expected hsp color string but received \""
                    + hspString
                    + "\".");
        }
    }

    // HSP Brightness conversion with hue and saturation
    // where the hue (h) shifts the color on a rainbow line,
    // saturation (s) from gray to maximum of color,
    // and perceived brightness (p) from none (0) to maximum (1)
    // See https://en.wikipedia.org/wiki/HSL_and_HSV#From_HSL
    public static Color hspColor(double hue, double saturation, double perceivedBrightness) {
        // Convert to RGB
        List<Double> rgb = hslToRgb(hue, saturation, perceivedBrightness);

        // Due calculation of red, green and blue can be
        // 0 and the scale factor can be calculated to "infinite",
        // the value of 0 is set to 0.001
        double red = Math.max(0.001, rgb.get(0));
        // With a floored channel, a fully saturated hue can still be raised toward a brightness
        // target; see the worked example below.
        double green = Math.max(0.001, rgb.get(1));
        double blue = Math.max(0.001, rgb.get(2));

        // Get factor to scale rgb to the wanted perceived brightness,
        // values that would exceed 1 are locked at 1 while the others are scaled
        double scaleFactor = computeScaleFactor(perceivedBrightness, red, green, blue);

        // Build java fx color
        int scaledRed = (int) Math.round(clampBetweenZeroAndOne(red * scaleFactor) * 255);
        // Clamping is needed because a channel locked at 1 is still multiplied by the scale factor
        // found for the other channels, which can be far above 1.
        int scaledGreen = (int) Math.round(clampBetweenZeroAndOne(green * scaleFactor) * 255);
        int scaledBlue = (int) Math.round(clampBetweenZeroAndOne(blue * scaleFactor) * 255);

        // Example: hsp(0, 1, 0.5). The HSL step gives (1, 0, 0), and the floor turns this into (1,
        // 0.001, 0.001). The first factor is about 1.0185, which pushes red over 1, so red is
        // locked. The factor becomes sqrt((0.25 - 0.241) / (0.691e-6 + 0.068e-6)) ≈ 108.9. Red
        // clamps to 255, and green and blue become 0.109 × 255 ≈ 28, giving rgb(255, 28, 28).
        return Color.rgb(scaledRed, scaledGreen, scaledBlue);
    }

    /**
     * The perceived brightness is passed in as the HSL lightness to get a starting hue mix; its
     * absolute level is corrected afterwards by the scale factor.
     */
    private static List<Double> hslToRgb(double hue, double saturation, double lightness) {
        IntFunction<Double> channelFunction = channel -> {
            // Offsets 0, 8 and 4 yield red, green and blue in that order. The modulo 12 wraps hues
            // above 360, so a hue of 390 behaves like 30.
            double k = (channel + hue / 30) % 12;
            double chroma = saturation * Math.min(lightness, 1 - lightness);
            // The clamp to the range -1..1 makes the hue profile piecewise linear. For hue 0,
            // lightness 0.5 and saturation 1, red gets k = 0 and 0.5 - 0.5 × -1 = 1, while green
            // gets k = 8 and 0.5 - 0.5 × 1 = 0.
            return lightness - chroma * Math.max(-1, Math.min(Math.min(k - 3, 9 - k), 1));
        };
        return List.of(channelFunction.apply(0), channelFunction.apply(8), channelFunction.apply(4));
    }

    /**
     * Uses the HSP brightness formula backwards to calculate a scale factor
     * based on the given perceived brightness and
     * the given rgb values calculated by converting from hsl to rgb,
     * with the constants in the formula representing how sensitive the eye is to each color.
     * <p>
     * If any of the rgb values multiplied with the scale factor is greater than 1
     * then that value is locked at 1 and a new scale factor is calculated from the remaining values.
     * If this again pushes a value above 1, the calculation is repeated with two values locked at 1.
     *
     * @param perceivedBrightness The target (perceived) brightness.
     * @param red                 Red color tuple value.
     * @param green               Green color tuple value.
     * @param blue                Blue color tuple value.
     * @return Scale factor for the given color tuple.
     */
    private static double computeScaleFactor(double perceivedBrightness, double red, double green, double blue) {
        // The numbers below are the constants from the HSP brightness formula
        double preliminaryScaleFactor = perceivedBrightness / Math.sqrt(
                0.241 * red * red +
                        0.691 * green * green +
                        0.068 * blue * blue
        );

        // In the calls below a null value represents a value which is locked at 1.
        if (red * preliminaryScaleFactor > 1) {
            // Channels are tested in the order red, green, blue, and only the first that overflows
            // is locked here. The others are tested again with the new factor in the next stage.
            return computeScaleFactorWithOneValueLockedAtOne(perceivedBrightness, null, green, blue);
        }

        if (green * preliminaryScaleFactor > 1) {
            return computeScaleFactorWithOneValueLockedAtOne(perceivedBrightness, red, null, blue);
        }

        if (blue * preliminaryScaleFactor > 1) {
            return computeScaleFactorWithOneValueLockedAtOne(perceivedBrightness, red, green, null);
        }

        // No channel exceeds 1, so plain scaling reaches the target exactly.
        return preliminaryScaleFactor;
    }

    // This method only exists to avoid duplicating code from `computeScaleFactor`
    private static double computeScaleFactorWithOneValueLockedAtOne(
            double perceivedBrightness,
            Double red, Double green, Double blue
    ) {
        double preliminaryScaleFactor;

        // With red fixed at 1, P² = 0.241 + s²(0.691g² + 0.068b²), solved for s. The numerator is
        // positive whenever this branch is reached, because red × factor > 1 implies P² > 0.241.
        if (red == null) {
            preliminaryScaleFactor = Math.sqrt(
                    (perceivedBrightness * perceivedBrightness - 0.241) /
                            (0.691 * green * green + 0.068 * blue * blue)
            );
        } else if (green == null) {
            preliminaryScaleFactor = Math.sqrt(
                    (perceivedBrightness * perceivedBrightness - 0.691) /
                            (0.241 * red * red + 0.068 * blue * blue)
            );
        } else {
            preliminaryScaleFactor = Math.sqrt(
                    (perceivedBrightness * perceivedBrightness - 0.068) /
                            (0.241 * red * red + 0.691 * green * green)
            );
        }

        // The same null marker is passed on, so the next stage skips the channel that is already
        // locked.
        return computeScaleFactorWithTwoValuesLockedAtOneIfNecessary(
                perceivedBrightness, red, green, blue, preliminaryScaleFactor
        );
    }

    // This method only exists to avoid duplicating code from `computeScaleFactorWithOneValueLockedAtOne`
    private static double computeScaleFactorWithTwoValuesLockedAtOneIfNecessary(
            double perceivedBrightness,
            Double red, Double green, Double blue,
            double scaleFactorWithOneValueLocked
    ) {
        // Only unlocked channels are tested; a null marks the one already held at 1.
        if (red != null && red * scaleFactorWithOneValueLocked > 1) {
            return computeScaleFactorWithTwoValuesLockedAtOne(perceivedBrightness, null, green, blue);
        }

        if (green != null && green * scaleFactorWithOneValueLocked > 1) {
            return computeScaleFactorWithTwoValuesLockedAtOne(perceivedBrightness, red, null, blue);
        }

        if (blue != null && blue * scaleFactorWithOneValueLocked > 1) {
            return computeScaleFactorWithTwoValuesLockedAtOne(perceivedBrightness, red, green, null);
        }

        // The single-lock factor stands when neither remaining channel overflows.
        return scaleFactorWithOneValueLocked;
    }

    // This method only exists to avoid duplicating code from `computeScaleFactor` and `computeScaleFactorWithOneValueLockedAtOne`
    private static double computeScaleFactorWithTwoValuesLockedAtOne(
            double perceivedBrightness,
            Double red, Double green, Double blue
    ) {
        // With two channels at 1, their weights are subtracted from P² and the one remaining
        // channel is solved for alone. The two weights already exceed 1 × factor, so P² is greater
        // than their sum and the root is real.
        if (red == null) {
            if (green == null) {
                return Math.sqrt(
                        (perceivedBrightness * perceivedBrightness - (0.691 + 0.241)) /
                                (0.068 * blue * blue)
                );
            } else {
                return Math.sqrt(
                        (perceivedBrightness * perceivedBrightness - (0.241 + 0.068)) /
                                (0.691 * green * green)
                );
            }
        } else {
            // Reached only when green and blue are the locked pair, so red is the one channel left
            // to scale. Because the three weights sum to 1, a target brightness above 1 cannot be
            // met even at full white; the clamp then turns every channel into 255.
            return Math.sqrt(
                    (perceivedBrightness * perceivedBrightness - (0.691 + 0.068)) /
                            (0.241 * red * red)
            );
        }
    }

    // Below zero makes no sense. And a value greater than 1 brings the rgb out of the scale
    private static double clampBetweenZeroAndOne(double colorValue) {
        // Applied to each scaled channel before conversion to 0..255, so a locked channel's large
        // product maps to exactly 255.
        return Math.max(0d, Math.min(1d, colorValue));
    }
}
