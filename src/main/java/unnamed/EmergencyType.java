/*
 * Emergency categories, each with a Turkish and an English label; toString returns whichever one
 * AppUpdater.localized picks, so lists show localized text.
 */
package unnamed;

public enum EmergencyType {
	MEDICAL("Tıbbi acil durum", "Medical emergency"),
	FIRE("Yangın", "Fire"),
	ACCIDENT("Kaza", "Accident"),
	DANGER("Acil tehlike", "Immediate danger");

	public final String labelTr;
	public final String labelEn;
	EmergencyType(final String labelTr, final String labelEn) {
		this.labelTr = labelTr;
		this.labelEn = labelEn;
	}

	@Override public String toString() { return AppUpdater.localized(labelTr, labelEn); }
}
