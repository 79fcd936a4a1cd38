package com.telmerel.kilo2400.ab;

/**********************************************************************
 *
 * @description: Unit conversions.
 * 
 **********************************************************************/

public class Convert {
    
    /**
     * Rounds half up to the given number of decimal places by scaling, rounding to a long and
     * scaling back, e.g. 1.2345 with 2 places gives 123.45, rounded to 123, so the result is 1.23.
     * Large values or many places can overflow the long range inside Math.round.
     */
    public static final double roundDouble(double d, int places){
    	return Math.round(d*Math.pow(10, places))/Math.pow(10,places);
   }
    
    /*
     * @description: converts hpa (millibar) to inhg (inches of mercury).
     */
    public static final double hpa2inhg(double hpa) {
        // The result is kept to three decimals, e.g. 1013.25 hPa gives 29.925 inHg.
        return roundDouble(hpa * 0.0295333727d, 3);
    }
    
    /*
     * @description: converts inhg (inches of mercury) to hpa (millibar).
     */
    public static final double inhg2hpa(double inhg) {
        // The result is kept to two decimals, so a round trip through hpa2inhg does not always
        // return the starting value.
        return roundDouble(inhg * 33.86d, 2);
    }
    
    /*
     * @description: converts cm to inches.
     */
    public static final double cm2in(double cm) {
        // Three decimals are kept here, while in2cm keeps two.
        return roundDouble(cm * 0.393700787d, 3);
    }
    
    /*
     * @description: converts inches to cm.
     */
    public static final double in2cm(double in) {
        return roundDouble(in * 2.54d, 2);
    }
    
    /*
     * @description: converts meters to feet
     */
    public static final double meters2feet(double m) {
        return roundDouble(m * 3.28083990d, 2);
    }
    
    /*
     * @description: converts feet to meters
     */
    public static final double feet2meters(double f) {
        return roundDouble(f * 0.3048d, 2);
    }
    
    /*
     * @description: converts meters to yards
     */
    public static final int meters2yards(double m) {
    	// Unlike the other conversions this returns a whole number of yards, rounded half up, e.g.
    	// 100 m gives 109.36 and returns 109.
    	return (int) Math.round(m * 1.0936133d);
    }
    
    /*
     * description: converts yards to meters
     *
     */
    public static final double yards2meters(double y) {
        // No rounding is applied, so the caller receives the full double product.
        return y * 0.9144d;
    }
    
    /*
     * @description: converts celsius to fahrenheit
     */
    public static final double celsius2fahr(double c) {
        // No rounding is applied here, while fahr2celsius rounds to two decimals.
        return (c * 1.8d) + 32;
    }
    
    /*
     * @description: converts fahrenheit to celsius
     */
    public static final double fahr2celsius(double f) {
        // Rounded to two decimals, e.g. 100 F gives 37.777... and returns 37.78.
        return roundDouble((((f - 32) * 5) / 9), 2);
    }
    
    /*
     * @description: converts pounds per square inch to inches of mercury.
     */
    public static final double psi2inhg(double psi) {
        return roundDouble(psi * 2.03625437d, 2);
    }
    
    /*
     * @description: converts miles per hour to meters per second.
     */
    public static final double mph2mps(double mph) {
        return roundDouble((mph * 0.44704d), 2);
    }
    
    /*
     * @description: converts meters per second to miles per hour.
     */
    public static final double mps2mph(double mps) {
        return roundDouble((mps * 2.23693629d), 2);
    }
    
    /*
     * @description: converts knots to miles per hour.
     */
    public static final double knots2mph(double knots) {
        return roundDouble(knots * 1.15077945d, 2);
    }
    
    /*
     * @description: converts km/hr to miles per hour.
     */
    public static final double kmh2mph(double kmh) {
        return roundDouble(kmh * 0.621371192d, 2);
    }
    
    /*
     * @description: converts feet per minute to miles per hour.
     */
    public static final double ftm2mph(double fpm) {
        return roundDouble(fpm * 0.0113636364d, 2);
    }
    
    /*
     * @description: converts ft-lbs to joules.
     */
    public static final double ftlbs2joules(double fpe) {
        return roundDouble(fpe * 1.35581795d, 2);
    }
    
    /**
     * Strips every character other than digits, minus signs and points before parsing, so "12.5
     * gr" gives 12.5. Null, empty or a lone "-" gives 0.0. Input that still does not parse, such
     * as "1.2.3" or "5-3", throws NumberFormatException.
     */
    public static final double toDouble(String d) {
        String s = onlyNumbers(d, true);
        if ((s != null) && (!s.equals("")) && (!s.equals("-"))) {
            return Double.parseDouble(s);
        }
        return 0.0d;
    }
    
    public static final float toFloat(String d) {
        String s = onlyNumbers(d, true);
        if ((s != null) && (!s.equals("")) && (!s.equals("-"))) {
            return Float.parseFloat(s);
        }
        return 0.0f;
    }
    /**
     * Parses as a double and then truncates toward zero, so "3.9" gives 3 and "-3.9" gives -3.
     */
    public static final int toInt(String d) {
        String s = onlyNumbers(d, true);
        if ((s != null) && (!s.equals("")) && (!s.equals("-"))) {
            return (int)Double.parseDouble(s);
        }
        return 0;
    }
    
    /**********************************************************************
     *
     * @description:         Returns the supplied string keeping only digits 0-9 and
     *                      minus signs, plus decimal points if the flag is true.
     * @param    String     The string to convert.
     * @param    boolean     If true, decimal point characters are allowed.
     * @return   String     The filtered string, or null for null input.
     * 
     **********************************************************************/
    
    private static String onlyNumbers(String in, boolean withDecimal) {
        if (in == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if ((Character.isDigit(c)) || (c == '-') || 
                    ((withDecimal) && (c == '.'))) {
                out.append(c);
            }
        }
        // This compares a StringBuffer with a String, so it is never true. A lone "-" reaches the
        // callers, which test for it themselves.
        if (out.equals("-")) {
            return null;
        }
        return out.toString();
    }
    
    /********************************************************************
     *
     * @description: Converts beaufort scale winds to miles per hour.
     * @param    int      The Beaufort scale rating to convert.
     * @return   double   The value in miles per hour for the supplied Beaufort scale rating.
     * 
     **********************************************************************/
    
    public static final double beaufort2mph(int beaufortNum) {
        // Each Beaufort number maps to one fixed mph value in its band. Numbers outside 1 to 12,
        // including 0, fall to the default and give 0.0.
        double retVal = 0.0d;
        switch (beaufortNum) {
        case 1:
            retVal = 2.0d;
            break;
        case 2:
            retVal = 5.0d;
            break;
        case 3:
            retVal = 10.0d;
            break;
        case 4:
            retVal = 15.5d;
            break;
        case 5:
            retVal = 21.5d;
            break;
        case 6:
            retVal = 28.0d;
            break;
        case 7:
            retVal = 35.0d;
            break;
        case 8:
            retVal = 42.5d;
            break;
        case 9:
            retVal = 50.5d;
            break;
        case 10:
            retVal = 59.0d;
            break;
        case 11:
            retVal = 68.0d;
            break;
        case 12:
            retVal = 73.0d;
            break;
        default:
            retVal = 0.0d;
        }
        return retVal;
    }
    
    /**********************************************************************
     *
     * @description:         Converts a radians value to degrees.
     * @param    radians   The radians value to convert.
     * @return   double       The supplied value in degrees.
     * 
     **********************************************************************/
    
    public static final double rad2deg(double radians){
    	// No normalisation is done, e.g. 2*PI gives 360 and larger inputs give values above 360.
    	return(radians * 180) / Math.PI;
    }
}
