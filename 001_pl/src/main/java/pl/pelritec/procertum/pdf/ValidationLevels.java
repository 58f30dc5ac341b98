package pl.pelritec.procertum.pdf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Definitions of levels for extending validation data
 * 
 *
 */
class ValidationLevels {
	
	private static Logger LOG = LoggerFactory.getLogger(ValidationLevels.class);
	
	//
	// Extending validation data 
	//
	private static final int ORIGIN_FLAG = 0x01;
	/**
	 * Flags are distinct bits, so adding them below gives the same result as OR-ing them.
	 */
	private static final int TIMESTAMP_FLAG = 0x02;
	private static final int ARCHIVE_FLAG = 0x10;
	/**
	 * Worked values: PADES_T_LEVEL is 0x01 + 0x02 = 3; PADES_LTV_LEVEL is 0x10 + 0x20 = 0x30 = 48.
	 */
	private static final int VALIDATION_FLAG = 0x20;
	
	//
	// Levels of extending validation data 
	//
	static final int PADES_LEVEL = ORIGIN_FLAG;
	
	// Origin data with signature timestamp
	static final int PADES_T_LEVEL = ORIGIN_FLAG
			+ TIMESTAMP_FLAG;
	
	// Archive timestamp with validation data
	static final int PADES_LTV_LEVEL = ARCHIVE_FLAG
			+ VALIDATION_FLAG; 
}
