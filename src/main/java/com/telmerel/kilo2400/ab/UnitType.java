/*
 * Lists measurement units, each with a short display label, and provides static conversions
 * between units, angles and clock positions. The conversions do not depend on any enum constant.
 * Most multiply by a fixed factor, and some reuse others: speed conversions reuse the matching
 * length factor, and the centimeter and inch conversions go through meters. The angle-to-length
 * conversions take a range in meters, treat the atan of the angular ratio as radians and multiply
 * by the range.
 */
package com.telmerel.kilo2400.ab;

public enum UnitType {

	/**
	 * fromString accepts these constant names, not the labels.
	 */
	METERS_PER_SECOND("m/s"),
	FEET_PER_SECOND("fps"),
	MILES_PER_HOUR("mph"),
	MILLIBARS("mbar"),
	INCHES_MERCURY("inHg"),
	PERCENT("%"),
	CELSIUS("C"),
	FAHRENHEIT("F"),
	INCHES("in"),
	METERS("m"),
	YARDS("y"),
	FEET("ft"),
	CENTIMETERS("cm"),
	GRAINS("grains"),
	DEGREES("deg"),
	RADIANS("rad"),
	OCLOCK("o'clock"),
	MILS("mils"),
	MOA("moa"),
	SECONDS("sec")
	;

	private String label ;

	UnitType(String label) {
		this.label = label ;
	}

	public String getLabel() {
		return label ;
	}

	/**
	 * valueOf matches the constant name exactly: "METERS" works, "m" throws
	 * IllegalArgumentException and null throws NullPointerException.
	 */
	public static UnitType fromString(String toParse) {
		return valueOf(toParse) ;
	}

	//----------------------------------------------------------------------------
	// radians to degrees
	//----------------------------------------------------------------------------
	public static double rad2Deg(double pAngle) {
		return Math.toDegrees(pAngle) ;
	}

	//----------------------------------------------------------------------------
	// degrees to radians
	//----------------------------------------------------------------------------
	public static double deg2Rad(double pAngle) {
		return Math.toRadians(pAngle) ;
	}

	//----------------------------------------------------------------------------
	// Convert degrees to clock level. Find the nearest 30 degree increment.
	//----------------------------------------------------------------------------
	public static double DegreesToOclock(double degrees) {
		// The result is in half steps, each 15 degrees wide. For example, 100 degrees gives 3.333
		// with a remainder of 0.333, so 3.5; 355 degrees gives 11.833, so 12, with no wrap to 0. A
		// negative input such as -10 gives -0.333, floor -1, remainder 0.667, so -0.5.
		double r_clock = degrees / 30 ;
		double clock = Math.floor(r_clock) ;
		double r_minute = r_clock - clock ;

	/*
		1:00 = 0.5
		1:30 = 1.0
	*/

		if (r_minute < 0.25)
			return clock ;
		else if ((r_minute >= 0.25) && (r_minute < 0.75))
			return clock + 0.5 ;
		else
			return clock + 1 ;
	}

	//----------------------------------------------------------------------------
	// Convert degrees to a clock angle
	//----------------------------------------------------------------------------
	public static double deg2Clock(double pAngle) {
		// This returns the same value as DegreesToOclock.
		return DegreesToOclock(pAngle) ;
	}

	//----------------------------------------------------------------------------
	// feet per second to meters per second
	//----------------------------------------------------------------------------
	public static double fps2Mps(double pFPS) {
		// "Per second" is the same on both sides, so the length factor applies directly: 3000 fps
		// gives 914.4 m/s.
		return feet2Meters(pFPS) ;
	}

	//----------------------------------------------------------------------------
	// meters per second to feet per second
	//----------------------------------------------------------------------------
	public static double mps2Fps(double pMPS) {
		// For example, 800 m/s gives about 2624.67 fps.
		return meters2Feet(pMPS) ;
	}

	//----------------------------------------------------------------------------
	// inches to cm
	//----------------------------------------------------------------------------
	public static double inches2Cm(double pInches) {
		// Going through meters: 1 inch gives 0.0254 times 100, which is 2.54 cm.
		return inches2Meters(pInches) * 100 ;
	}

	//----------------------------------------------------------------------------
	// cm to inches
	//----------------------------------------------------------------------------
	public static double cm2Inches(double pCm) {
		// Going through meters: 2.54 cm gives 0.0254 m, which is about 1.0 inch.
		return meters2Inches(pCm / 100) ;
	}

	//----------------------------------------------------------------------------
	// Convert mils to meters at a specific range in meters
	//----------------------------------------------------------------------------
	public static double mils2Meters(double pMils, double pRange) {
		// The result is in meters. For example, 1 mil at 100 m gives atan(0.001), about 0.001,
		// times 100, which is about 0.1 m.
		double angle = Math.atan(pMils / 1000) ;
		return angle * pRange ;
	}

	//----------------------------------------------------------------------------
	// Convert mils to inches at a specific range in meters
	//----------------------------------------------------------------------------
	public static double mils2Inches(double pMils, double pRange) {
		// For example, 1 mil at 100 m gives about 0.1 m, which is about 3.937 inches.
		return UnitType.meters2Inches(mils2Meters(pMils, pRange)) ;
	}

	//----------------------------------------------------------------------------
	// Convert moa to meters at a specific range in meters
	//----------------------------------------------------------------------------
	public static double moa2Meters(double pMoa, double pRange) {
		// For example, 1 MOA at 100 m gives atan(1/3438), about 0.000291, times 100, which is
		// about 0.0291 m.
		double angle = Math.atan(pMoa / 3438.0) ;
		return angle * pRange ;
	}

	//----------------------------------------------------------------------------
	// Convert moa to inches at a specific range in meters
	//----------------------------------------------------------------------------
	public static double moa2Inches(double pMoa, double pRange) {
		// For example, 1 MOA at 100 m gives about 0.0291 m, which is about 1.145 inches.
		return UnitType.meters2Inches(moa2Meters(pMoa, pRange)) ;
	}


	//----------------------------------------------------------------------------
	// Convert celsius to fahrenheit
	//----------------------------------------------------------------------------
	public static double celsius2Fahrenheit(double pTemp) {
		// For example, 20 C gives 36 + 32, which is 68 F.
		return (pTemp * 1.8) + 32 ;
	}

	//----------------------------------------------------------------------------
	// Convert a clock position to degrees
	//----------------------------------------------------------------------------
	public static double clock2Deg(double pAngle) {
		// Any result above 359 becomes 0. Both 12 and 13 give 0, while 11.99 gives 359.7, which
		// also becomes 0. Negative inputs pass through unchanged.
		double myDegrees = pAngle * 30.0 ;
		if (myDegrees > 359) myDegrees = 0 ; // fix edge case
		return myDegrees ;
	}

	//----------------------------------------------------------------------------
	// Convert fahrenheit to celsius
	//----------------------------------------------------------------------------
	public static double fahrenheit2Celsius(double pTemp) {
		// For example, 68 F gives 36 times 5/9, which is 20 C.
		return (pTemp - 32) * (5.0 / 9.0);
	}

	//----------------------------------------------------------------------------
	// Convert feet to meters
	//----------------------------------------------------------------------------
	public static double feet2Meters(double pFeet) {
		return pFeet * 0.3048 ;
	}

	//----------------------------------------------------------------------------
	// Convert inHg to Millibars
	//----------------------------------------------------------------------------
	public static double inHg2Mbar(double pInHg) {
		// For example, 29.92 inHg gives about 1013.09 mbar.
		return pInHg * 33.86 ;
	}

	//----------------------------------------------------------------------------
	// Convert inches to meters
	//----------------------------------------------------------------------------
	public static double inches2Meters(double pInches) {
		return pInches * 0.0254 ;
	}

	//----------------------------------------------------------------------------
	// Convert millibar to inHg
	//----------------------------------------------------------------------------
	public static double mbar2InHg(double pMbar) {
		// For example, 1013 mbar gives about 29.917 inHg. The factor is not an exact inverse of
		// 33.86, so a round trip drifts slightly.
		return pMbar * 0.0295333727 ;
	}

	//----------------------------------------------------------------------------
	// Convert meters to feet
	//----------------------------------------------------------------------------
	public static double meters2Feet(double pMeters) {
		return pMeters * 3.28084 ;
	}

	//----------------------------------------------------------------------------
	// Convert meters to inches
	//----------------------------------------------------------------------------
	public static double meters2Inches(double pMeters) {
		return pMeters * 39.3701 ;
	}

	//----------------------------------------------------------------------------
	// Convert meters to miles
	//----------------------------------------------------------------------------
	public static double meters2Miles(double pMeters) {
		return pMeters * 0.000621371 ;
	}

	//----------------------------------------------------------------------------
	// Convert meters to mils at a specific range in meters
	//----------------------------------------------------------------------------
	public static double meters2Mils(double pMeters, double pRange) {
		// Not implemented; always returns 0
		return 0 ;
	}

	//----------------------------------------------------------------------------
	// Convert meters to moa at a specific range in meters
	//----------------------------------------------------------------------------
	public static double meters2Moa(double pMeters, double pRange) {
		// Not implemented; always returns 0
		return 0 ;
	}

	//----------------------------------------------------------------------------
	// Convert meters to yards
	//----------------------------------------------------------------------------
	public static double meters2Yards(double pMeters) {
		return pMeters * 1.09361 ;
	}

	//----------------------------------------------------------------------------
	// Convert miles to meters
	//----------------------------------------------------------------------------
	public static double miles2Meters(double pMiles) {
		// For example, 1 mile gives 1609.34 m.
		return pMiles * 1609.34 ;
	}

	//----------------------------------------------------------------------------
	// Convert mils to moa.  There is no exact mil to moa conversion.
	//----------------------------------------------------------------------------
	public static double mils2Moa(double pMils, double pRange) {
		// Not implemented; use inches instead
		return 0 ;
	}

	//----------------------------------------------------------------------------
	// Convert moa to mils. There is no exact moa to mil conversion.
	//----------------------------------------------------------------------------
	public static double moa2Mils(double pMoa, double pRange) {

		// Not implemented; use inches instead
		return 0 ;
	}

	//----------------------------------------------------------------------------
	// Convert miles per hour to meters per second
	//----------------------------------------------------------------------------
	public static double mph2Ms(double pMPH) {
		// For example, 10 mph gives 4.4704 m/s.
		return  0.44704 * pMPH ;
	}

	//----------------------------------------------------------------------------
	// Convert Meters per second to miles per hour
	//----------------------------------------------------------------------------
	public static double ms2Mph(double pMS) {
		// 4.4704 m/s converts back to about 10.00002 mph, so a round trip with mph2Ms is close but
		// not exact.
		return  2.23694 * pMS ;
	}

	//----------------------------------------------------------------------------
	// Convert yards to meters
	//----------------------------------------------------------------------------
	public static double yardsToMeters(double pYards) {
		// For example, 100 yards gives 91.44 m.
		return pYards * 0.9144 ;
	}
}
