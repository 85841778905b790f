/*
 * Maps status strings to special types. Matching ignores case, and null or unknown strings fall
 * back to SPECIAL_NONE.
 */
package app.model.special;

public enum SpecialType {
	SPECIAL_NONE("NONE"),
	SPECIAL_LOCKED("LOCKED"),
	SPECIAL_DEFAULT("DEFAULT");

	String value;
	SpecialType(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}

	/**
	 * Example: "locked" returns SPECIAL_LOCKED, while "other" or null returns SPECIAL_NONE, since
	 * equalsIgnoreCase(null) is false.
	 */
	public static SpecialType fromValue(String value) {
		for (SpecialType specialType : SpecialType.values()) {
			if (specialType.getValue().equalsIgnoreCase(value))
				return specialType;
		}
		return SPECIAL_NONE;
	}
}
