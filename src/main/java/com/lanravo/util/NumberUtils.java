package com.lanravo.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Utility class to get Java string values of numbers
 */
public class NumberUtils {

    /**
     * Utility method to format tickets in a specific format
     *
     * @param value to be formatted
     * @return formatted string value
     */
    public static String formatTicketz(final double value) {
        // Starts empty so the sign, digits and unit letter can be appended in order.
        String formattedString = "";
        final DecimalFormat formatter = new DecimalFormat("#" + "." + "##");
        // DOWN truncates instead of rounding, so 999.999 stays "999.99" and never rounds up to
        // 1000 without a unit letter.
        formatter.setRoundingMode(RoundingMode.DOWN);
        double ticketValue = value;
        String letter = "B";
        // The sign is stripped first so the thresholds below compare magnitudes; -1500 becomes
        // "-1.5K".
        if (ticketValue < 0) {
            formattedString += "-";
            ticketValue = Math.abs(ticketValue);
        }
        // Values of a billion or more stay in billions, so 5,000,000,000,000 prints as "5000B".
        if (ticketValue >= 1000000000) {
            ticketValue = ticketValue / 1000000000;
        } else if (ticketValue >= 1000000) {
            ticketValue = ticketValue / 1000000;
            letter = "M";
        } else if (ticketValue >= 1000) {
            ticketValue = ticketValue / 1000;
            letter = "K";
        } else {
            letter = "";
        }
        // A "." in the pattern is a locale-dependent separator, so the indexOf(".") below only
        // finds it in locales that use a dot.
        String valueString = formatter.format(ticketValue);
        if (valueString.length() > 4) {
            // String is longer than 4 characters; shorten it if it has a decimal point
            int decimalLocation = valueString.indexOf(".");
            if (decimalLocation != -1) {
                // With at most two integer digits, four characters are kept: "12.349" becomes
                // "12.3" and "1.234" stays "1.23". With three or more digits the fraction is
                // dropped: "123.45" becomes "123".
                if (decimalLocation < 3) {
                    // Keep only the first four characters
                    int substringEndIndex = decimalLocation + (4 - decimalLocation);
                    valueString = valueString.substring(0, substringEndIndex);
                } else {
                    valueString = valueString.substring(0, decimalLocation);
                }
            }
        }
        formattedString += valueString;
        formattedString += letter;
        return formattedString;
    }

    /**
     * It create ordinal string from <code>value</code> (1st, 2nd, 3rd, 4th, 11th, 21st, 33rd, etc.)
     *
     * @param value integer number that need to be converted to ordinal string
     * @return <code>value</code> in narrative form (e.g. 1st, 2nd, 3rd, 4th, ...)
     */
    public static String ordinal(final int value) {
        // Indexed by the last digit, so 1 gives "st", 2 "nd", 3 "rd" and every other digit "th".
        String[] suffixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        String returnedSuffix = "";
        // 11, 12 and 13 take "th" even though their last digits map to "st", "nd" and "rd", so 112
        // gives "112th". A negative value gives a negative remainder, which would index the array
        // out of bounds.
        switch (value % 100) {
            case 11:
            case 12:
            case 13:
                returnedSuffix = value + "th";
                break;
            default:
                returnedSuffix = value + suffixes[value % 10];
        }
        return returnedSuffix;
    }
}
