/*
 * Validation data extension formats, each pairing a level with a cost built from ValidationLevels
 * flag sums; for example, PADES_T costs 0x01 + 0x02 = 3.
 */
package pl.pelritec.procertum.pdf;

/**
 * Format of extending validation data
 * 
 *
 */
public enum ValidationDataFormat {

	PADES (ValidationLevels.PADES_LEVEL, ValidationLevels.PADES_LEVEL),
	PADES_T (2, ValidationLevels.PADES_T_LEVEL),
	PADES_LTV (5, ValidationLevels.PADES_LTV_LEVEL);
	
	private int level = 0;
	private int cost = 0;
	
	ValidationDataFormat(int level, int cost) {
		this.level = level;
		this.cost = cost;
	}
	
	public int getLevel() {
		return level;
	}

	int getCost() {
		return cost;
	}
}
