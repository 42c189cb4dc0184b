package com.ralmetro.gesture;

//java class based on native expression.
//do not change member name if not necessary.
public class GesCompareResult {
	/**
	 * Each flag sits in its own nibble (1, 16, 256, 4096), so the low byte stays free for the
	 * matched character code.
	 */
	public static final int DATA_INVALID		= 0;
	public static final int DATA_TOO_FEW		= (1 << 0);
	public static final int DATA_TOO_MANY		= (1 << 4);
	public static final int MATCH_MISS			= (1 << 8);
	public static final int MATCH_HIT			= (1 << 12);

	///> @status
	///> 0		- comparing data is invalid
	///> 1		- comparing data is too few
	///> 16		- comparing data is too many
	///> 256	- match failed
	///> 4096	- match hit
	///> above 4096, the lowest byte is the ASCII code
	///> of the matched character.
	public int status;
	///> @measures
	///> Result of regular match is an array of failure rate (0 ~ 100) \
	///> and result of custom measure is the processed 2-point data.
	public int[] measures;

	public GesCompareResult(){
		status = DATA_INVALID;
		// Three slots are allocated up front, so measures is never null on a default result.
		measures = new int[3];
	}

	@Override
	public String toString() {
		// Any status above 4096 is a character hit. For example 4096 + 65 = 4161 gives char 'A'
		// and the low 12 bits, 65.
		if(status > MATCH_HIT) {
			return "MATCH char[" + (char)(status & 0xFF) + "] (" + (status & 0xFFF) + ")";
		} else {
			switch(status) {
			case DATA_INVALID:
				return "Undefined";
			case DATA_TOO_FEW:
				return "DATA_TOOL_FEW";
			case DATA_TOO_MANY:
				return "DATA_TOO_MANY";
			case MATCH_MISS:
				return "MATCH_MISS";
			case MATCH_HIT:
				return "MATCH_HIT";
			default:
				return "Undefined";
			}
		}
	}
}
